// Stand-in for the person-change engine's change record entry: one person-file row a change writes, with its change mode.
package kd.sdk.hr.hpfs.business.perchg.executor.model;

import kd.bos.dataentity.entity.DynamicObject;

public class ChgRecordEntryDto {

    private final long dataId;

    private final String chgMode;

    private String flowType;

    private final DynamicObject dataDy;

    public ChgRecordEntryDto(long dataId, String chgMode, String flowType, DynamicObject dataDy) {
        this.dataId = dataId;
        this.chgMode = chgMode;
        this.flowType = flowType;
        this.dataDy = dataDy;
    }

    public long getDataId() {
        return dataId;
    }

    public String getChgMode() {
        return chgMode;
    }

    public void setFlowType(String flowType) {
        this.flowType = flowType;
    }

    public DynamicObject getDataDy() {
        return dataDy;
    }
}
