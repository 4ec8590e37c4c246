/*
 * Two codes for whether a dispatch record still applies, stored as text rather than as a boolean.
 */
package kd.hr.ham.common.dispatch.enums.record;

/**
 * 外派档案状态（外派档案 dispstatus）
 */
public enum DispatchRecordStatusEnum {

    // 有效
    VALID("1"),
    // 已失效
    INVALID("0");

    private final String code;

    DispatchRecordStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
