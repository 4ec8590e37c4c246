/*
 * Singleton data helper for ham_dispatchrecordchg that finds the change bill still being processed
 * for one dispatch record. It checks the change status and the effect status in a single query.
 */
package kd.hr.ham.business.domain.repository.bill;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.ham.common.dispatch.enums.RecordChangeStatusEnum;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 调派变更单数据服务
 */
public class RecordChangeRepository extends HRBaseServiceHelper {

    private static final RecordChangeRepository INSTANCE = new RecordChangeRepository();

    private RecordChangeRepository() {
        super("ham_dispatchrecordchg");
    }

    public static RecordChangeRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 档案处理中的变更单：未废弃且未生效
     */
    public DynamicObject queryProcessingByRecord(long recordId) {
        // Matches the record, one of five change statuses from waiting for submission up to
        // passed, and an effectstatus other than "2". A passed change that has not taken effect
        // still counts, and a single row is returned.
        QFilter filter = new QFilter("dispatchrecord", "=", recordId)
                .and(new QFilter("changestatus", "in", Arrays.asList(RecordChangeStatusEnum.WAIT_SUBMIT.getCode(),
                        RecordChangeStatusEnum.ALR_SUBMIT.getCode(), RecordChangeStatusEnum.WAIT_RESUBMIT.getCode(),
                        RecordChangeStatusEnum.APPROVING.getCode(), RecordChangeStatusEnum.PASS.getCode())))
                .and(new QFilter("effectstatus", "!=", "2"));
        return loadDynamicObject(filter);
    }
}
