/*
 * Holds the code written to a dispatch record's termination source when the termination comes from
 * a dispatch-back.
 */
package kd.hr.ham.common.dispatch.enums.record;

/**
 * 外派档案终止来源（外派档案 termsource）
 */
public enum TermRecordSource {

    // 派返（人员异动终止时写 "2"）
    DISPATCH_BACK("1");

    private final String code;

    TermRecordSource(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
