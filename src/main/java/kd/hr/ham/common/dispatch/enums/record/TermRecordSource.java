package kd.hr.ham.common.dispatch.enums.record;

/**
 * 外派档案终止来源（外派档案 termsource）
 */
public enum TermRecordSource {

    // 派返
    DISPATCH_BACK("1"),
    // 人员异动
    PERSON_CHANGE("2");

    private final String code;

    TermRecordSource(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
