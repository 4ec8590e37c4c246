/*
 * Holds the code for a dispatch record's termination task while the termination waits to take
 * effect.
 */
package kd.hr.ham.common.dispatch.enums.record;

/**
 * 外派档案终止任务状态（外派档案 termtaskstatus）
 */
public enum TermRecordTaskStatus {

    // 待生效（终止生效时写 "2"）
    PROCESSING("1");

    private final String code;

    TermRecordTaskStatus(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
