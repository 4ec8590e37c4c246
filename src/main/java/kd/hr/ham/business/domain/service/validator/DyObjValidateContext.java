/*
 * Pairs one data package with its own ValidateContext. The context is created with the package and
 * never replaced, so rules record field errors per package.
 */
package kd.hr.ham.business.domain.service.validator;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单个数据包的校验上下文
 */
public class DyObjValidateContext {

    private final DynamicObject dynamicObject;

    private final ValidateContext validatorContext = new ValidateContext();

    public DyObjValidateContext(DynamicObject dynamicObject) {
        this.dynamicObject = dynamicObject;
    }

    public DynamicObject getDynamicObject() {
        return dynamicObject;
    }

    public ValidateContext getValidatorContext() {
        return validatorContext;
    }
}
