/*
 * Codes and display names for the approval status shared by dispatch and dispatch-back bills.
 * DispatchBillStatusHandler writes B, G and F, and DispBackStatusHandler writes F.
 */
package kd.hr.ham.common.dispatch.enums;

import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 审批状态（外派单、派返单 billstatus）
 */
public enum DispatchAuditStatusEnum {

    TEMPSTORAGE("A", "待派出/派入部门提交"),
    ALREADYSUBMIT("B", "派出/派入已提交"),
    APPROVEPASSED("C", "审批通过"),
    WAITRESUBMIT("D", "待重新提交"),
    DISCARDED("F", "已废弃"),
    APPROVING("G", "审批中");

    private final String code;

    private final String name;

    DispatchAuditStatusEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    /** 编码对应的显示名称，空或未知编码返回 null */
    public static String getName(String code) {
        // A linear scan comparing each stored code with the argument through HRStringUtils.equals.
        // For example, G returns the approving name.
        for (DispatchAuditStatusEnum value : values()) {
            if (HRStringUtils.equals(value.code, code)) {
                return value.name;
            }
        }
        return null;
    }
}
