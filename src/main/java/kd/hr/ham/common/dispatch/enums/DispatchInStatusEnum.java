/*
 * Codes and display names for the incoming side's status on a dispatch bill.
 * DispatchBillStatusHandler writes the submitted and terminated codes to instatus.
 */
package kd.hr.ham.common.dispatch.enums;

import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 派入方状态（外派单 instatus），派出、派入两方编码一一对应
 */
public enum DispatchInStatusEnum {

    WAITSUBMIT_DISPATCHIN("1", "派入待提交"),
    WAITRESUBMIT_DISPATCHIN("2", "派入待重新提交"),
    ALREADYSUBMIT_DISPATCHIN("3", "派入已提交"),
    TERMINATED_DISPATCHIN("4", "派入已终止");

    private final String code;

    private final String name;

    DispatchInStatusEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    /** 编码对应的显示名称，空或未知编码返回 null */
    public static String getName(String code) {
        // A linear scan comparing each stored code with the argument. For example, 3 returns the
        // incoming-submitted name.
        for (DispatchInStatusEnum value : values()) {
            if (HRStringUtils.equals(value.code, code)) {
                return value.name;
            }
        }
        return null;
    }
}
