// Stand-in for the person-change engine's change-record helper: keeps the change records (entity -> rows) of one person-change info.
package kd.sdk.hr.hpfs.business.mservice.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.sdk.hr.common.bean.PerChgBizInfoNew;
import kd.sdk.hr.hpfs.business.perchg.executor.enums.ChgModeEnum;
import kd.sdk.hr.hpfs.business.perchg.executor.model.ChgRecordEntryDto;

public class ChgRecordHelper {

    /** 记录当前数据按 chgMode 变为 his 的流水 */
    public static void updIdsRecord(String entityNumber, DynamicObject current, DynamicObject his, PerChgBizInfoNew info,
                                    String chgMode) {
        records(info, entityNumber).add(new ChgRecordEntryDto(current.getLong("id"), chgMode, null, his));
    }

    /** 当前数据的历史数据：当前数据的副本，由调用方改成历史状态 */
    public static DynamicObject getHisDyById(PerChgBizInfoNew info, DynamicObject current, String entityNumber) {
        DynamicObject his = new DynamicObject(EntityMetadataCache.getDataEntityType(entityNumber));
        HRDynamicObjectUtils.copy(current, his);
        return his;
    }

    /** 新建实体数据，带新 id */
    public static DynamicObject createDynamicObject(PerChgBizInfoNew info, String entityNumber) {
        DynamicObject dy = new DynamicObject(EntityMetadataCache.getDataEntityType(entityNumber));
        dy.set("id", ORM.create().genLongId(entityNumber));
        return dy;
    }

    /** 删除实体的全部流水 */
    public static void deleteEntityRecord(PerChgBizInfoNew info, String entityNumber) {
        records(info, entityNumber).clear();
    }

    /** 添加新增数据的流水 */
    public static void addChgIdRecord(String entityNumber, PerChgBizInfoNew info, long id, String flowType, DynamicObject dy) {
        records(info, entityNumber).add(new ChgRecordEntryDto(id, ChgModeEnum.ADD_NEW.getChgMode(), flowType, dy));
    }

    private static List<ChgRecordEntryDto> records(PerChgBizInfoNew info, String entityNumber) {
        return info.getEntityRecord().computeIfAbsent(entityNumber, key -> new ArrayList<>());
    }
}
