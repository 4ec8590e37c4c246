/*
 * Codes, display names and an in-progress test for the status of a dispatch-back bill.
 */
package kd.hr.ham.common.dispatch.enums;

import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 派返单状态（派返单 backstatus）
 */
public enum DispatchBackStatusEnum {

    WAIT_SUBMIT("A", "待提交"),
    ALR_SUBMIT("B", "派返已提交"),
    PASS("C", "审批通过"),
    WAIT_RESUBMIT("D", "待重新提交"),
    DISCARD("F", "已废弃"),
    APPROVING("G", "派返审批中");

    private final String code;

    private final String name;

    DispatchBackStatusEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    /** 编码对应的显示名称，空或未知编码返回 null */
    public static String getName(String code) {
        // A linear scan comparing each stored code with the argument through HRStringUtils.equals.
        // For example, B returns the submitted name.
        for (DispatchBackStatusEnum value : values()) {
            if (HRStringUtils.equals(value.code, code)) {
                return value.name;
            }
        }
        return null;
    }

    /** 是否在途：派返已提交、待重新提交、派返审批中 */
    public static boolean isInProcess(String code) {
        // Only B, D and G count. A (waiting to submit), C (approved) and F (discarded) all return
        // false, as does any code not in the enum.
        return HRStringUtils.equals(ALR_SUBMIT.code, code)
                || HRStringUtils.equals(WAIT_RESUBMIT.code, code)
                || HRStringUtils.equals(APPROVING.code, code);
    }
}
