/*
 * Collects field-to-message errors in insertion order, and an empty map means every check passed.
 * The map is returned live, so writes through it change this context.
 */
package kd.hr.ham.business.domain.service.validator;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * 校验结果：字段 -> 错误信息，为空表示校验通过
 */
public class ValidateContext {

    private final Map<String, String> validateResult = Maps.newLinkedHashMap();

    /** 校验结果（可直接写入） */
    public Map<String, String> getValidateResult() {
        return validateResult;
    }

    /** 记录字段校验不通过 */
    public void setResult(String field, String msg) {
        setResult(field, msg, Boolean.FALSE);
    }

    /**
     * 设置字段校验结果：不通过时记录信息，通过时清除该字段之前的错误
     */
    public void setResult(String field, String msg, Boolean pass) {
        // Only Boolean.TRUE clears the field. A null pass counts as a failure and records the
        // message.
        if (Boolean.TRUE.equals(pass)) {
            validateResult.remove(field);
        } else {
            validateResult.put(field, msg);
        }
    }
}
