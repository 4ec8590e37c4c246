/*
 * Contract for the dispatch bill's unsubmit, delete and terminate checks, each returning a list of
 * validate contexts. The instance comes from ServiceFactory.
 */
package kd.hr.ham.business.domain.service.bill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.ham.business.domain.service.ServiceFactory;
import kd.hr.ham.business.domain.service.validator.DyObjValidateContext;

/**
 * 外派单校验服务
 */
public interface IDispatchValidatorService {

    static IDispatchValidatorService getInstance() {
        return (IDispatchValidatorService) ServiceFactory.getService(IDispatchValidatorService.class);
    }

    /**
     * Overload that omits the bill form id taken by the next method.
     */
    List<DyObjValidateContext> batchUnSubmitValidate(List<DynamicObject> dynamicObjects);

    List<DyObjValidateContext> batchUnSubmitValidate(List<DynamicObject> dynamicObjects, String billFormId);

    List<DyObjValidateContext> batchDeleteValidate(List<DynamicObject> dynamicObjects, String billFormId);

    List<DyObjValidateContext> terminateValidate(List<DynamicObject> dynamicObjects, String billFormId);
}
