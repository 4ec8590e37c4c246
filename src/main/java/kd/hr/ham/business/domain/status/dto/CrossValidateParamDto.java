/*
 * Carries one person's overlap-check input: name, bill id, depemp id as a string, position mode,
 * position, standard position and job ids, and the department. PersonAboutServiceImpl fills it
 * from bill card fields, and DispabackPersonChangeServiceImpl fills it from the employment file.
 * All fields are boxed, so anything a builder skips stays null.
 */
package kd.hr.ham.business.domain.status.dto;

/**
 * 人员异动重叠校验参数
 */
public class CrossValidateParamDto {

    /** 人员姓名 */
    private String personName;

    /** 单据id */
    private Long billId;

    /** 任职经历id */
    private String depEmpId;

    /** 岗位模式：0 标准岗位，1 岗位，2 岗位族 */
    private String posType;

    /**
     * Each reference comes as a pair: the id of the referenced row, and its boid read through the
     * ".boid" path.
     */
    private Long positionId;

    private Long positionBoId;

    private Long stdpositionId;

    private Long stdpositionBoId;

    private Long jobId;

    private Long jobBoId;

    /** 派入部门id */
    private Long deptinId;

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    /**
     * The dispatch-back builder leaves this null, while the card-field builder sets it from the
     * bill id.
     */
    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    /**
     * Builders fill this with String.valueOf of a long id.
     */
    public String getDepEmpId() {
        return depEmpId;
    }

    public void setDepEmpId(String depEmpId) {
        this.depEmpId = depEmpId;
    }

    public String getPosType() {
        return posType;
    }

    public void setPosType(String posType) {
        this.posType = posType;
    }

    public Long getPositionId() {
        return positionId;
    }

    public void setPositionId(Long positionId) {
        this.positionId = positionId;
    }

    public Long getPositionBoId() {
        return positionBoId;
    }

    public void setPositionBoId(Long positionBoId) {
        this.positionBoId = positionBoId;
    }

    public Long getStdpositionId() {
        return stdpositionId;
    }

    public void setStdpositionId(Long stdpositionId) {
        this.stdpositionId = stdpositionId;
    }

    public Long getStdpositionBoId() {
        return stdpositionBoId;
    }

    public void setStdpositionBoId(Long stdpositionBoId) {
        this.stdpositionBoId = stdpositionBoId;
    }

    public Long getJobId() {
        return jobId;
    }

    public void setJobId(Long jobId) {
        this.jobId = jobId;
    }

    public Long getJobBoId() {
        return jobBoId;
    }

    public void setJobBoId(Long jobBoId) {
        this.jobBoId = jobBoId;
    }

    /**
     * The card-field builder fills this from the configured department key. The dispatch-back
     * builder fills it from the position relation's adminorg_id.
     */
    public Long getDeptinId() {
        return deptinId;
    }

    public void setDeptinId(Long deptinId) {
        this.deptinId = deptinId;
    }
}
