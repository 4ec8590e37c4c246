/*
 * Singleton data helper for ham_dispback that finds a back bill by record or by employment file
 * and keeps only those whose status passes a check. The database query filters only by the record
 * or file id. queryFirst then applies isOnGoing or isUseful in memory and returns the first match
 * or null. isUseful builds on isOnGoing, so any change to the in-progress statuses also changes
 * which bills count as useful.
 */
package kd.hr.ham.business.domain.repository.bill;

import java.util.Arrays;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.ham.common.dispatch.enums.DispatchAuditStatusEnum;
import kd.hr.ham.common.dispatch.enums.DispatchBackStatusEnum;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 派返单数据服务
 */
public class DispatchBackRepository extends HRBaseServiceHelper {

    private static final DispatchBackRepository INSTANCE = new DispatchBackRepository();

    /** 生效状态：生效成功 */
    private static final String EFFECT_SUCCESS = "2";

    private DispatchBackRepository() {
        super("ham_dispback");
    }

    public static DispatchBackRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 人员离职时需终止的派返单
     */
    public DynamicObject queryUsefulByRecordForQuit(long recordId) {
        // The same bills count for the quit case as in queryUsefulByRecord, which it calls
        // directly.
        return queryUsefulByRecord(recordId);
    }

    /**
     * 雇佣档案的在途派返单（待提交、派返已提交、待重新提交、派返审批中）
     */
    public DynamicObject queryOnGoingByErManFile(Long erManFileId) {
        return queryFirst(new QFilter("ermanfile", "=", erManFileId), DispatchBackRepository::isOnGoing);
    }

    /**
     * 外派档案的有效派返单（在途，或审批通过待生效）
     */
    public DynamicObject queryUsefulByRecord(long recordId) {
        return queryFirst(new QFilter("dispatchrecord", "=", recordId), DispatchBackRepository::isUseful);
    }

    public DynamicObject queryUsefulByErManFile(long erManFileId) {
        return queryFirst(new QFilter("ermanfile", "=", erManFileId), DispatchBackRepository::isUseful);
    }

    /**
     * Loads every bill matching the filter, tests the status in memory and returns the first that
     * passes in load order, or null when none does.
     */
    private DynamicObject queryFirst(QFilter filter, Predicate<DynamicObject> statusCheck) {
        return Arrays.stream(loadDynamicObjectArray(new QFilter[]{filter})).filter(statusCheck).findFirst()
                .orElse(null);
    }

    private static boolean isOnGoing(DynamicObject back) {
        String backStatus = back.getString("backstatus");
        // A bill counts as ongoing when it waits for submission or its back status is one the enum
        // reports as in process.
        return HRStringUtils.equals(backStatus, DispatchBackStatusEnum.WAIT_SUBMIT.getCode())
                || DispatchBackStatusEnum.isInProcess(backStatus);
    }

    private static boolean isUseful(DynamicObject back) {
        boolean waitEffect = HRStringUtils.equals(back.getString("billstatus"),
                DispatchAuditStatusEnum.APPROVEPASSED.getCode())
                && HRStringUtils.equals(back.getString("backstatus"), DispatchBackStatusEnum.PASS.getCode());
        // Bills that have already taken effect are excluded even if their statuses match. A bill
        // approved with back status PASS and effectstatus "0" is useful; the same bill with
        // effectstatus "2" is not.
        return (isOnGoing(back) || waitEffect) && !EFFECT_SUCCESS.equals(back.getString("effectstatus"));
    }
}
