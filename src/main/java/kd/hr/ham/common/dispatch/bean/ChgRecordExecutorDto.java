/*
 * Holds the fields of one personnel-change notice. Ids are carried as strings, while bsed is a
 * primitive long. operation holds the text form of a PersonChangeOperateTypeEnum value, and the
 * change callback brings that value back for PerChgEnum to match. The class has only getters and
 * setters and does no validation.
 */
package kd.hr.ham.common.dispatch.bean;

/**
 * 人员异动通知消息（hpfs_chgrecord_queue），以 JSON 发送
 */
public class ChgRecordExecutorDto {

    /** 操作类型 */
    private String operation;

    private String billId;

    private String billNo;

    /** 服务应用 */
    private String appId;

    /** 结果回调队列 */
    private String resultCallBackQueue;

    /** 来源单据实体 */
    private String billSource;

    /** 生效日期时间戳 */
    private long bsed;

    /** 异动动作id */
    private String actionId;

    private String personId;

    private String employeeId;

    private String managingScopeId;

    private String depEmpId;

    public String getOperation() {
        return operation;
    }

    /**
     * Any string is stored; nothing checks that it is one of PersonChangeOperateTypeEnum's values.
     */
    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getBillId() {
        return billId;
    }

    /**
     * Stored as given, with no trimming or format check, and null stays null.
     */
    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getResultCallBackQueue() {
        return resultCallBackQueue;
    }

    public void setResultCallBackQueue(String resultCallBackQueue) {
        this.resultCallBackQueue = resultCallBackQueue;
    }

    public String getBillSource() {
        return billSource;
    }

    public void setBillSource(String billSource) {
        this.billSource = billSource;
    }

    /**
     * Returns 0 when never set, because the field is primitive, so an unset date cannot be told
     * apart from a timestamp of 0.
     */
    public long getBsed() {
        return bsed;
    }

    public void setBsed(long bsed) {
        this.bsed = bsed;
    }

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public String getPersonId() {
        return personId;
    }

    public void setPersonId(String personId) {
        this.personId = personId;
    }

    public String getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(String employeeId) {
        this.employeeId = employeeId;
    }

    public String getManagingScopeId() {
        return managingScopeId;
    }

    public void setManagingScopeId(String managingScopeId) {
        this.managingScopeId = managingScopeId;
    }

    public String getDepEmpId() {
        return depEmpId;
    }

    public void setDepEmpId(String depEmpId) {
        // Stored as text like the other ids; any conversion to a number happens outside this
        // class.
        this.depEmpId = depEmpId;
    }
}
