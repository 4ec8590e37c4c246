/*
 * Singleton data helper for ham_dispatchrecordevent that returns a dispatch record's latest
 * business event. The latest event is the one with the largest event value.
 */
package kd.hr.ham.business.domain.repository.dispatchrecord;

import java.util.Arrays;
import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 外派档案业务事件数据服务
 */
public class DispatchRecordBusEventRepository extends HRBaseServiceHelper {

    private static final DispatchRecordBusEventRepository INSTANCE = new DispatchRecordBusEventRepository();

    private DispatchRecordBusEventRepository() {
        super("ham_dispatchrecordevent");
    }

    public static DispatchRecordBusEventRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 档案最近一次的业务事件，没有时返回空行
     */
    public DynamicObject getBusEvent(long recordId) {
        // Only the record and event fields are read. Rows are compared by their event value, so
        // with event values 5 and 9 the row with 9 is returned.
        DynamicObject[] events = query("record,event", new QFilter[]{new QFilter("record", "=", recordId)});
        // With no events, an empty object from generateEmptyDynamicObject comes back instead of
        // null.
        return Arrays.stream(events).max(Comparator.comparingLong(event -> event.getLong("event")))
                .orElseGet(this::generateEmptyDynamicObject);
    }
}
