/*
 * Carries the input to UpdateHistoryVidService.updateHistoryVid: the bills to change, which of
 * their fields belong to each reference type, and which organisation fields drive which long-code
 * fields. Each setter returns this, so the three values can be set in one chain.
 */
package kd.hr.ham.business.domain.vid;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 增量更新历史数据ID/长编码字段域的参数
 */
public class UpdateVidDto {

    /** 待更新的单据 */
    private List<DynamicObject> dynamicObjectList;

    /** 属性域类型 -> 字段 */
    private Map<VidPropType, List<String>> propMapping;

    /** 级联属性关系：组织字段 -> 长编码字段 */
    private Map<String, String> relatedPropMapping;

    public List<DynamicObject> getDynamicObjectList() {
        return dynamicObjectList;
    }

    public UpdateVidDto setDynamicObjectList(List<DynamicObject> dynamicObjectList) {
        this.dynamicObjectList = dynamicObjectList;
        return this;
    }

    public Map<VidPropType, List<String>> getPropMapping() {
        return propMapping;
    }

    /**
     * updateHistoryVid loops over this map and over the related mapping for every bill, so neither
     * may be null when that method runs.
     */
    public UpdateVidDto setPropMapping(Map<VidPropType, List<String>> propMapping) {
        this.propMapping = propMapping;
        return this;
    }

    public Map<String, String> getRelatedPropMapping() {
        return relatedPropMapping;
    }

    public UpdateVidDto setRelatedPropMapping(Map<String, String> relatedPropMapping) {
        this.relatedPropMapping = relatedPropMapping;
        return this;
    }
}
