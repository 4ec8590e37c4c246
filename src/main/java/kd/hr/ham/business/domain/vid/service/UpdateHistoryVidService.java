/*
 * Moves reference fields on bills, such as admin organisation, position, standard position and
 * job, from whatever version they point at to the current version of the same record. It also
 * copies the current organisation's structlongnumber into linked long-code fields.
 * updateHistoryVid loops over bills and fields, and queryCurrentVersion makes two reads per field:
 * first the referenced row, then the current row that shares its boid. The class keeps no state
 * and is reached through getInstance.
 */
package kd.hr.ham.business.domain.vid.service;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.ham.business.domain.vid.UpdateVidDto;
import kd.hr.ham.business.domain.vid.VidPropType;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 单据的组织、岗位、职位等历史数据ID/长编码字段更新为当前版本
 */
public class UpdateHistoryVidService {

    private static final UpdateHistoryVidService INSTANCE = new UpdateHistoryVidService();

    private static final String ADMIN_ORG_ENTITY = "haos_adminorghr";

    /** 属性域 -> 引用的历史数据实体（长编码属性域只随级联属性更新） */
    private static final Map<VidPropType, String> PROP_ENTITY_MAP = Maps.newHashMapWithExpectedSize(4);

    static {
        // Filled once when the class loads and only read after that.
        PROP_ENTITY_MAP.put(VidPropType.ADMIN_ORG, ADMIN_ORG_ENTITY);
        PROP_ENTITY_MAP.put(VidPropType.POSITION, "hbpm_positionhr");
        PROP_ENTITY_MAP.put(VidPropType.STAND_POSITION, "hbpm_stposition");
        PROP_ENTITY_MAP.put(VidPropType.JOB, "hbjm_jobhr");
    }

    private UpdateHistoryVidService() {
    }

    public static UpdateHistoryVidService getInstance() {
        return INSTANCE;
    }

    public void updateHistoryVid(UpdateVidDto dto) {
        for (DynamicObject bill : dto.getDynamicObjectList()) {
            for (Map.Entry<VidPropType, List<String>> entry : dto.getPropMapping().entrySet()) {
                String entityName = PROP_ENTITY_MAP.get(entry.getKey());
                // Types without an entity in PROP_ENTITY_MAP are skipped here.
                if (entityName == null) {
                    continue;
                }
                for (String field : entry.getValue()) {
                    // bill.getLong gives 0 for an empty field, which queryCurrentVersion turns
                    // into null, so empty fields are left alone. When no current version is found,
                    // the field keeps its old reference.
                    DynamicObject current = queryCurrentVersion(entityName, bill.getLong(field));
                    if (current != null) {
                        bill.set(field, current);
                    }
                }
            }
            // 级联属性：组织 -> 组织长编码
            for (Map.Entry<String, String> entry : dto.getRelatedPropMapping().entrySet()) {
                // The organisation is looked up by the field's value again, so the long code comes
                // from the current version whether or not the field was refreshed above.
                DynamicObject currentOrg = queryCurrentVersion(ADMIN_ORG_ENTITY, bill.getLong(entry.getKey()));
                if (currentOrg != null) {
                    bill.set(entry.getValue(), currentOrg.get("structlongnumber"));
                }
            }
        }
    }

    /**
     * 引用数据（任一版本）的当前版本
     */
    private static DynamicObject queryCurrentVersion(String entityName, long id) {
        if (id == 0L) {
            return null;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
        DynamicObject version = helper.queryOne(id);
        if (version == null) {
            return null;
        }
        // A boid of 0 means the row is its own base record, so its own id is used. For example, id
        // 200 with boid 100 searches boid 100 and returns the row flagged current; if none is
        // flagged, the result is null and the field stays as it is.
        long boid = version.getLong("boid") == 0L ? id : version.getLong("boid");
        return helper.loadDynamicObject(new QFilter("boid", "=", boid)
                .and(new QFilter("iscurrentversion", "=", "1")));
    }
}
