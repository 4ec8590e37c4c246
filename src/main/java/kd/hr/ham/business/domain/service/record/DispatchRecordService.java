/*
 * Contract for the dispatch-record service. It covers creating, validating, changing, terminating
 * and rolling back records, and queries by dispatch ids, employment file, or depemp sets. The
 * validation methods return a DyObjValidateContext that holds per-field errors. The implementation
 * is resolved through ServiceFactory.
 */
package kd.hr.ham.business.domain.service.record;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.ham.business.domain.service.ServiceFactory;
import kd.hr.ham.business.domain.service.validator.DyObjValidateContext;
import kd.hr.ham.common.dispatch.bean.CreateRecordDto;

/**
 * 外派档案服务
 */
public interface DispatchRecordService {

    /**
     * Looks up the implementation in ServiceFactory by this interface's class and casts it.
     */
    static DispatchRecordService getInstance() {
        return (DispatchRecordService) ServiceFactory.getService(DispatchRecordService.class);
    }

    Map<String, Object> createRecord(CreateRecordDto createRecordDto);

    DyObjValidateContext dispatchBackValidate(DynamicObject dynamicObject);

    DyObjValidateContext changeRecordValidate(DynamicObject dynamicObject);

    DyObjValidateContext terminateRecordValidate(DynamicObject dynamicObject);

    /**
     * Takes the dispatch-back bill. The dispatch-back success handler only logs the boolean it
     * returns.
     */
    boolean terminateRecord(DynamicObject dispatchBack);

    boolean termBeforePersonTransValidByErManFile(long erManFileId, Object backLocation, Date endDate,
            Object termReason);

    boolean terminateRecordByPerson(long personId, Object termReason, Date endDate);

    boolean changeRecord(DynamicObject recordChange);

    boolean backPreValid(DynamicObject dispatchBack);

    DynamicObject[] getRecordByDispatchIds(List<Long> ids);

    DynamicObject queryOneDispatchRecord(Long ermanFileId);

    void rollbackDispatchRecord(Long recordId);

    /**
     * Two overloads: one filters by depemp ids together with dispatch start dates, the other by
     * depemp ids alone.
     */
    DynamicObject[] listDisRecord(Set<Long> depemps, Set<Date> dispatchStartDate);

    DynamicObject[] listDisRecord(List<Long> depemps);
}
