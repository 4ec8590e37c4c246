// Stand-in for the person-change engine's change-action utility: reads the change actions (hpfs_chgaction) by id.
package kd.sdk.hr.hpfs.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class ChgActionUtils {

    /** 异动动作 id -> 异动动作 */
    public static Map<Long, DynamicObject> getChgCategoryActionType(List<Long> chgActionIds) {
        Map<Long, DynamicObject> actions = new HashMap<>();
        for (DynamicObject row : RepositoryUtils.queryDynamicObjects("hpfs_chgaction", null,
                new QFilter[]{new QFilter("id", "in", chgActionIds)})) {
            actions.put(row.getLong("id"), row);
        }
        return actions;
    }
}
