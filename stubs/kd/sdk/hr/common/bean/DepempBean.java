// Stand-in for the HR SDK's employment-assignment bean of a person change: the employment file the change leads to.
package kd.sdk.hr.common.bean;

public class DepempBean {

    /** 异动后的雇佣档案 id */
    private Long aErfileId;

    public Long getaErfileId() {
        return aErfileId;
    }

    public void setaErfileId(Long aErfileId) {
        this.aErfileId = aErfileId;
    }
}
