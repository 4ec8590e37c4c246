/*
 * Codes and display names for the outgoing side's status on a dispatch bill.
 * DispatchBillStatusHandler writes the submitted and terminated codes to outstatus.
 */
package kd.hr.ham.common.dispatch.enums;

import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 派出方状态（外派单 outstatus），派出、派入两方编码一一对应
 */
public enum DispatchOutStatusEnum {

    WAITSUBMIT_DISPATCHOUT("1", "派出待提交"),
    WAITRESUBMIT_DISPATCHOUT("2", "派出待重新提交"),
    ALREADYSUBMIT_DISPATCHOUT("3", "派出已提交"),
    TERMINATED_DISPATCHOUT("4", "派出已终止");

    private final String code;

    private final String name;

    DispatchOutStatusEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    /** 编码对应的显示名称，空或未知编码返回 null */
    public static String getName(String code) {
        // A linear scan comparing each stored code with the argument. For example, 4 returns the
        // outgoing-terminated name.
        for (DispatchOutStatusEnum value : values()) {
            if (HRStringUtils.equals(value.code, code)) {
                return value.name;
            }
        }
        return null;
    }
}
