/*
 * Lists the personnel-change actions checked against a dispatch, each with its action code and the
 * prompt id used for its blocking message.
 */
package kd.hr.ham.common.dispatch.enums;

/**
 * 与外派重叠的人员异动动作（编码为4位动作id），各带提示语id
 */
public enum CrossActionEnum {

    // 离职
    DISPATCH_QUIT("1010", 1001L),
    // 退休
    DISPATCH_RETIRE("1020", 1002L),
    // 再入职
    DISPATCH_REHIRE("1030", 1003L),
    // 转正
    DISPATCH_REG("1040", 1004L),
    // 调入
    DISPATCH_TRANSFERINCO("1050", 1005L),
    // 调出
    DISPATCH_TRANSFEROUTCO("1060", 1006L),
    // 兼职
    DISPATCH_PARTTIME("1070", 1007L),
    // 其他异动
    OTHER("0000", 1000L);

    private final String code;

    private final Long prompId;

    CrossActionEnum(String code, Long prompId) {
        this.code = code;
        this.prompId = prompId;
    }

    public Long getPrompId() {
        return prompId;
    }

    /** 按动作id取动作，未知动作为 OTHER */
    public static CrossActionEnum getAction(String actionId) {
        // A linear scan by code; a null or unmatched id falls through to OTHER, so callers always
        // get a value. For example, 1050 returns DISPATCH_TRANSFERINCO and 9999 returns OTHER.
        for (CrossActionEnum value : values()) {
            if (value.code.equals(actionId)) {
                return value;
            }
        }
        return OTHER;
    }
}
