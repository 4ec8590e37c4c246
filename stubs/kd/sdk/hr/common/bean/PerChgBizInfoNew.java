// Stand-in for the HR SDK's new-flow person-change info of one bill: the change records per entity and the person-file save parameters.
package kd.sdk.hr.common.bean;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.hr.hpfs.business.perchg.executor.model.ChgRecordEntryDto;

public class PerChgBizInfoNew {

    private DynamicObject dy;

    private Long billId;

    private Long chgActionId;

    private DynamicObject chgActionDy;

    private boolean success;

    private String errMsg;

    private Map<String, List<ChgRecordEntryDto>> entityRecord;

    private Map<String, Object> personParams;

    private Map<String, Object> delPersonParams;

    private List<DepempBean> depempList;

    public DynamicObject getDy() {
        return dy;
    }

    public void setDy(DynamicObject dy) {
        this.dy = dy;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Long getChgActionId() {
        return chgActionId;
    }

    public void setChgActionId(Long chgActionId) {
        this.chgActionId = chgActionId;
    }

    public DynamicObject getChgActionDy() {
        return chgActionDy;
    }

    public void setChgActionDy(DynamicObject chgActionDy) {
        this.chgActionDy = chgActionDy;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public Map<String, List<ChgRecordEntryDto>> getEntityRecord() {
        return entityRecord;
    }

    public void setEntityRecord(Map<String, List<ChgRecordEntryDto>> entityRecord) {
        this.entityRecord = entityRecord;
    }

    public Map<String, Object> getPersonParams() {
        return personParams;
    }

    public void setPersonParams(Map<String, Object> personParams) {
        this.personParams = personParams;
    }

    public Map<String, Object> getDelPersonParams() {
        return delPersonParams;
    }

    public List<DepempBean> getDepempList() {
        return depempList;
    }

    public void setDepempList(List<DepempBean> depempList) {
        this.depempList = depempList;
    }
}
