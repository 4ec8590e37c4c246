/*
 * Contract for checking dispatch-back bills before submit, unsubmit, delete, edit and save. The
 * instance comes from ServiceFactory's cache.
 */
package kd.hr.ham.business.domain.service.bill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.ham.business.domain.service.ServiceFactory;
import kd.hr.ham.business.domain.service.validator.DyObjValidateContext;

/**
 * 派返单校验服务
 */
public interface IDispatchBackValidatorService {

    static IDispatchBackValidatorService getInstance() {
        return (IDispatchBackValidatorService) ServiceFactory.getService(IDispatchBackValidatorService.class);
    }

    /**
     * Returns validate contexts as a list; the example passes one bill with form id ham_dispback
     * and reads the first context's validate result.
     */
    List<DyObjValidateContext> batchSubmitValidate(List<DynamicObject> dynamicObjects, String billFormId);

    List<DyObjValidateContext> batchUnSubmitValidate(List<DynamicObject> dynamicObjects, String billFormId);

    List<DyObjValidateContext> batchDeleteValidate(List<DynamicObject> dynamicObjects, String billFormId);

    DyObjValidateContext editValidate(DynamicObject bill);

    DyObjValidateContext saveValidate(DynamicObject bill);
}
