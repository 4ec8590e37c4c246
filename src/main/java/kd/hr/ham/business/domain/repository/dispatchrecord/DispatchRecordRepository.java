/*
 * Singleton data helper for ham_dispatchrecord, where a record is kept as a current version
 * (iscurrentversion "1") plus, while a change is pending, a temporary version (iscurrentversion
 * "0", datastatus "0"), both sharing a boid. Lookups for valid records go through currentValid,
 * which requires the current version and the VALID dispatch status. Person lookups go through
 * hspm_ermanfile to collect depemp ids first.
 */
package kd.hr.ham.business.domain.repository.dispatchrecord;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.ham.common.dispatch.enums.record.DispatchRecordStatusEnum;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 外派档案数据服务（外派档案为非时序历史数据：boid + 当前版本 + 待生效的临时版本）
 */
public class DispatchRecordRepository extends HRBaseServiceHelper {

    private static final DispatchRecordRepository INSTANCE = new DispatchRecordRepository();

    /** 临时版本的数据状态：待生效 */
    public static final String DATA_STATUS_TEMP = "0";

    private DispatchRecordRepository() {
        super("ham_dispatchrecord");
    }

    public static DispatchRecordRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 是否存在待生效的临时版本
     */
    public boolean hasTempRecord(long boid) {
        // True only when queryTempByBoId finds a row, that is, a change is waiting to take effect.
        return queryTempByBoId(boid) != null;
    }

    /**
     * 人员当前有效的外派档案（按人员的人事档案取人员档案 depemp）
     */
    public DynamicObject queryCurrentValidOneByPerson(Long personId) {
        // A person may have several employment files, so their depemp ids are collected from
        // hspm_ermanfile before the records are searched.
        DynamicObject[] erManFiles = new HRBaseServiceHelper("hspm_ermanfile")
                .query("depemp", new QFilter[]{new QFilter("person", "=", personId)});
        // distinct drops repeated depemp ids when several files share one.
        List<Long> depEmpIds = Arrays.stream(erManFiles).map(dy -> dy.getLong("depemp"))
                .distinct().collect(Collectors.toList());
        return loadDynamicObject(currentValid().and(new QFilter("depemp", "in", depEmpIds)));
    }

    /**
     * 外派单是否已生成有效的外派档案
     */
    public boolean hasValidRecordByDispatch(Long dispatchId) {
        // True once the bill has produced a current, valid record; invalid or superseded versions
        // do not count.
        return loadDynamicObject(currentValid().and(new QFilter("dispatch", "=", dispatchId))) != null;
    }

    /**
     * 档案的当前版本（当前版本 id 即 boid）
     */
    public DynamicObject queryCurrentOneByRecord(long recordId) {
        // The record id is matched against boid and the current version is required, so passing a
        // boid returns that record's current row.
        return loadDynamicObject(new QFilter("boid", "=", recordId).and(new QFilter("iscurrentversion", "=", "1")));
    }

    public DynamicObject loadCurrentValidOneByErFileId(Long ermanFileId) {
        return loadDynamicObject(currentValid().and(new QFilter("ermanfile", "=", ermanFileId)));
    }

    /**
     * 雇佣档案对应的已失效外派档案（当前版本）
     */
    public DynamicObject queryInValidByErFileId(List<Object> ermanfileIds) {
        // Finds the current version in INVALID status for any of the given files; the ids are
        // passed as given to the "in" filter.
        return loadDynamicObject(new QFilter("iscurrentversion", "=", "1")
                .and(new QFilter("dispstatus", "=", DispatchRecordStatusEnum.INVALID.getCode()))
                .and(new QFilter("ermanfile", "in", ermanfileIds)));
    }

    public DynamicObject queryCurrentValidOneByErFileId(long erManFileId) {
        // Same lookup as loadCurrentValidOneByErFileId, taking a primitive id.
        return loadCurrentValidOneByErFileId(erManFileId);
    }

    /**
     * 待生效的临时版本
     */
    public DynamicObject queryTempByBoId(long boid) {
        // Only a non-current row in the temporary data status counts, so superseded history rows
        // are not returned.
        return loadDynamicObject(new QFilter("boid", "=", boid).and(new QFilter("iscurrentversion", "=", "0"))
                .and(new QFilter("datastatus", "=", DATA_STATUS_TEMP)));
    }

    /**
     * The shared filter for valid records: the current version in VALID dispatch status.
     */
    private static QFilter currentValid() {
        return new QFilter("iscurrentversion", "=", "1")
                .and(new QFilter("dispstatus", "=", DispatchRecordStatusEnum.VALID.getCode()));
    }
}
