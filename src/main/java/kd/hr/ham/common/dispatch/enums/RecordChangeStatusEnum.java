/*
 * Codes and display names for the change status of a dispatch-record change bill. The same letters
 * are used as in the dispatch-back status.
 */
package kd.hr.ham.common.dispatch.enums;

import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 调派变更单状态（ham_dispatchrecordchg changestatus）
 */
public enum RecordChangeStatusEnum {

    WAIT_SUBMIT("A", "待提交"),
    ALR_SUBMIT("B", "已提交"),
    PASS("C", "审批通过"),
    WAIT_RESUBMIT("D", "待重新提交"),
    DISCARD("F", "已废弃"),
    APPROVING("G", "审批中");

    private final String code;

    private final String name;

    RecordChangeStatusEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    /** 编码对应的显示名称，空或未知编码返回 null */
    public static String getName(String code) {
        // A linear scan comparing each stored code with the argument. For example, D returns the
        // waiting-to-resubmit name.
        for (RecordChangeStatusEnum value : values()) {
            if (HRStringUtils.equals(value.code, code)) {
                return value.name;
            }
        }
        return null;
    }
}
