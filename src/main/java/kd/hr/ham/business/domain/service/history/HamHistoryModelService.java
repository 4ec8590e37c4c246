/*
 * Keeps versions of a dispatch record without a timeline, all written through
 * DispatchRecordRepository. The current version keeps a stable id, and each replaced version is
 * re-saved under a fresh id as history. A pending temp version can be staged beside the current
 * one and later promoted with noLineTimeHisEffectTemp. Each save of a current or temp version also
 * writes one business event for the record's boid.
 */
package kd.hr.ham.business.domain.service.history;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.hr.ham.business.domain.repository.dispatchrecord.DispatchRecordBusEventRepository;
import kd.hr.ham.business.domain.repository.dispatchrecord.DispatchRecordRepository;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

/**
 * 外派档案非时序历史模型：当前版本（id = boid）、历史版本、待生效的临时版本
 */
public class HamHistoryModelService {

    private static final Log LOG = LogFactory.getLog(HamHistoryModelService.class);

    /**
     * Eager singleton. The private constructor keeps callers on getInstance.
     */
    private static final HamHistoryModelService INSTANCE = new HamHistoryModelService();

    /** 数据状态：生效中（当前版本） */
    private static final String DATA_STATUS_EFFECT = "1";

    /** 数据状态：已失效（历史版本） */
    private static final String DATA_STATUS_HIS = "2";

    /** 数据状态：临时版本已生效 */
    private static final String DATA_STATUS_TEMP_DONE = "-1";

    private final DispatchRecordRepository recordRepository = DispatchRecordRepository.getInstance();

    private HamHistoryModelService() {
    }

    public static HamHistoryModelService getInstance() {
        return INSTANCE;
    }

    /**
     * 保存为当前版本
     */
    public void noLineTimeHisSave(DynamicObject[] dys) {
        noLineTimeHisSave(dys, true);
    }

    /**
     * @param flag true 保存为当前版本；false 保存为待生效的临时版本，当前版本标记为变更中
     */
    public void noLineTimeHisSave(DynamicObject[] dys, boolean flag) {
        for (DynamicObject dy : dys) {
            if (flag) {
                saveCurrent(dy);
            } else {
                saveTemp(dy);
            }
        }
    }

    /**
     * 临时版本生效：其值成为当前版本，原当前版本留作历史版本
     */
    public void noLineTimeHisEffectTemp(DynamicObject[] tempDys) {
        // Example: boid 10 has current id 10 and temp 55. The copy of 55 gets id 10, and
        // saveCurrent moves the old row to a new id with status "2". Temp 55 is then marked "-1".
        for (DynamicObject temp : tempDys) {
            long boid = temp.getLong("boid");
            DynamicObject current = recordRepository.queryCurrentOneByRecord(boid);
            DynamicObject effect = new DynamicObject(temp.getDynamicObjectType());
            HRDynamicObjectUtils.copy(temp, effect);
            // With no current version, the boid itself becomes the current id.
            effect.set("id", current == null ? boid : current.getLong("id"));
            // Clears the change-pending flag that saveTemp set on the current version.
            effect.set("ismodify", Boolean.FALSE);
            saveCurrent(effect);
            temp.set("datastatus", DATA_STATUS_TEMP_DONE);
            recordRepository.saveOne(temp);
            LOG.info("HamHistoryModelService effect temp:{}, boid:{}", temp.getLong("id"), boid);
        }
    }

    private void saveCurrent(DynamicObject dy) {
        // A new object with id 0 gets a generated id. With boid also 0, getBoId then returns that
        // id, making the record its own business object.
        if (dy.getLong("id") == 0L) {
            dy.set("id", genId());
        }
        long boid = getBoId(dy);
        DynamicObject current = recordRepository.queryCurrentOneByRecord(boid);
        // The old row takes a fresh id and is saved as history. The incoming data then takes over
        // the old current id, so the current id never changes across versions.
        if (current != null) {
            // 原当前版本留作历史版本，当前版本沿用其 id
            dy.set("id", current.getLong("id"));
            current.set("id", genId());
            current.set("iscurrentversion", Boolean.FALSE);
            current.set("datastatus", DATA_STATUS_HIS);
            recordRepository.saveOne(current);
        }
        dy.set("boid", boid);
        dy.set("iscurrentversion", Boolean.TRUE);
        dy.set("datastatus", DATA_STATUS_EFFECT);
        recordRepository.saveOne(dy);
        // The event is keyed by the boid, not by a version id.
        saveBusEvent(boid);
    }

    private void saveTemp(DynamicObject dy) {
        long boid = getBoId(dy);
        DynamicObject current = recordRepository.queryCurrentOneByRecord(boid);
        // Without a current version there is nothing to stage against, so the data is saved as
        // current at once.
        if (current == null) {
            saveCurrent(dy);
            return;
        }
        // 已有待生效的临时版本时覆盖它
        DynamicObject oldTemp = recordRepository.queryTempByBoId(boid);
        DynamicObject temp = new DynamicObject(dy.getDynamicObjectType());
        HRDynamicObjectUtils.copy(dy, temp);
        temp.set("id", oldTemp == null ? genId() : oldTemp.getLong("id"));
        temp.set("boid", boid);
        temp.set("iscurrentversion", Boolean.FALSE);
        temp.set("ismodify", Boolean.FALSE);
        temp.set("datastatus", DispatchRecordRepository.DATA_STATUS_TEMP);
        recordRepository.saveOne(temp);
        // The current version is flagged as having a pending change. Promotion clears the flag.
        current.set("ismodify", Boolean.TRUE);
        recordRepository.saveOne(current);
        saveBusEvent(boid);
    }

    /**
     * 记录档案的业务事件
     */
    private void saveBusEvent(long recordId) {
        DispatchRecordBusEventRepository eventRepository = DispatchRecordBusEventRepository.getInstance();
        DynamicObject busEvent = eventRepository.generateEmptyDynamicObject();
        busEvent.set("record", recordId);
        // The event field gets a newly generated id from the event entity, not a looked-up event.
        busEvent.set("event", ORM.create().genLongId(eventRepository.getEntityName()));
        eventRepository.saveOne(busEvent);
    }

    private static long getBoId(DynamicObject dy) {
        long boid = dy.getLong("boid");
        // A boid of 0 means the object has not been linked yet, so its own id serves as the boid.
        return boid == 0L ? dy.getLong("id") : boid;
    }

    private long genId() {
        // Version ids are generated for the repository's entity.
        return ORM.create().genLongId(recordRepository.getEntityName());
    }
}
