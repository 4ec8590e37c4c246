/*
 * Codes for the overall dispatch status. DispatchBillStatusHandler sets the approving code on
 * every submit event and the terminated code on quit_stop.
 */
package kd.hr.ham.common.dispatch.enums;

/**
 * 外派状态（外派单 dispatchstatus）
 */
public enum DispatchStatusEnum {

    // 待外派
    WAIT_DISPATCH("1"),
    // 外派审批中
    APPROVING_DISPATCH("2"),
    // 待生效
    WAITEFFECT_DISPATCH("3"),
    // 已外派（已生效）
    EFFECTED_DISPATCH("4"),
    // 已终止
    TERMINATED_DISPATCH("5");

    private final String code;

    DispatchStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
