/*
 * Contract for dispatch-back bill operations: terminating, validating, querying, and building
 * field maps for a new back bill. getInstance resolves the implementation through ServiceFactory,
 * so all callers share one instance.
 */
package kd.hr.ham.business.domain.service.bill;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.ham.business.domain.service.ServiceFactory;
import kd.hr.ham.business.domain.service.validator.DyObjValidateContext;

/**
 * 派返单服务
 */
public interface IDispatchBackBillService {

    static IDispatchBackBillService getInstance() {
        return (IDispatchBackBillService) ServiceFactory.getService(IDispatchBackBillService.class);
    }

    Map<String, Object> terminate(DynamicObject dynamicObject, Object termReason);

    Map<String, Object> terminate(DynamicObject dynamicObject, Object termReason, Object laborRelStatus);

    Map<String, Object> terminateByPerson(Long personId, Object termReason, Date endDate, Long laborRelStatus);

    DyObjValidateContext terminateValidate(DynamicObject dynamicObject);

    void doValidDispatchBack(DynamicObject[] dispatchBackArr);

    DynamicObject queryOneDispatchBack(Long dispatchBackId);

    DynamicObject[] query(String properties, QFilter[] qFilter);

    DynamicObject queryOnGoingByErManFile(Long erManFileId);

    /**
     * The example copies this map onto a new back bill key by key with set, so its keys are used
     * as back-bill field names. Its input comes from IPersonAboutService.getCardFields.
     */
    Map<String, Object> buildBackAreaParam(Map<String, Object> cardFields);

    /**
     * Its result is copied onto the back bill the same way, before the back-area map, which
     * overwrites keys the two maps share.
     */
    Map<String, Object> buildRecordAreaParam(DynamicObject recordObj);
}
