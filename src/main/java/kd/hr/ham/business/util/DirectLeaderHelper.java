/*
 * Builds one parameter map per bill for a direct-leader lookup. Organisation, position type and
 * position are read from the given field names, and the person id comes from a map the caller
 * supplies.
 */
package kd.hr.ham.business.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 直接上级查询参数
 */
public class DirectLeaderHelper {

    /**
     * 每张单据一组参数：人员（dynVsIdMap 中的id）、行政组织、岗位类型、岗位；未填的组织、岗位为 null
     */
    public static List<Map<String, Object>> buildParamMap(DynamicObject[] dyns, Map<DynamicObject, Long> dynVsIdMap,
                                                          String orgField, String aPositionTypeField, String positionField) {
        List<Map<String, Object>> params = Lists.newArrayListWithExpectedSize(dyns.length);
        for (DynamicObject dyn : dyns) {
            Map<String, Object> param = Maps.newHashMapWithExpectedSize(4);
            // The map is keyed by the bill object itself, so a bill missing from it gives a null
            // person.
            param.put("person", dynVsIdMap.get(dyn));
            param.put("adminorg", getId(dyn, orgField));
            // Position type is passed as the raw string value, not converted to an id.
            param.put("apositiontype", dyn.getString(aPositionTypeField));
            param.put("position", getId(dyn, positionField));
            params.add(param);
        }
        return params;
    }

    /**
     * Turns the 0 that getLong returns for an empty reference into null.
     */
    private static Long getId(DynamicObject dyn, String field) {
        long id = dyn.getLong(field);
        return id == 0L ? null : id;
    }
}
