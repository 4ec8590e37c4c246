// Stand-in for the person-change engine's after-save service: when the person data was saved, records the saved rows as the bill's change record.
package kd.sdk.hr.hpfs.business.service.impl;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.sdk.hr.common.bean.PerChgBizInfoNew;
import kd.sdk.hr.hpfs.business.perchg.executor.model.ChgRecordEntryDto;

public class PerSaveSuccessService {

    /** 保存成功时，记一条异动记录（hpfs_chgrecord：单据、异动动作，明细 entryentity：实体、变动类型、变动后数据 id） */
    public void doIfPerSaveSuccessOperate(PerChgBizInfoNew info, Map<String, Object> saveResult) {
        if (saveResult == null || !Boolean.TRUE.equals(saveResult.get("success"))) {
            return;
        }
        DynamicObject chgRecord = new DynamicObject(EntityMetadataCache.getDataEntityType("hpfs_chgrecord"));
        chgRecord.set("billid", info.getBillId());
        chgRecord.set("chgaction", info.getChgActionId());
        for (Map.Entry<String, List<ChgRecordEntryDto>> records : info.getEntityRecord().entrySet()) {
            for (ChgRecordEntryDto record : records.getValue()) {
                DynamicObject entry = chgRecord.getDynamicObjectCollection("entryentity").addNew();
                entry.set("entity", records.getKey());
                entry.set("chgmode", record.getChgMode());
                entry.set("idafter", record.getDataId());
            }
        }
        ORM.create().save("hpfs_chgrecord", chgRecord);
    }
}
