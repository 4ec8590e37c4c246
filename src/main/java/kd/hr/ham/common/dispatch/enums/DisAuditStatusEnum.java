/*
 * Holds the one processed code written to the audit status field of dispatch and dispatch-back
 * bills.
 */
package kd.hr.ham.common.dispatch.enums;

/**
 * 处理状态（外派单、派返单 auditstatus）
 */
public enum DisAuditStatusEnum {

    // 人员异动生效，已处理
    PROCESSED("E");

    private final String code;

    DisAuditStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
