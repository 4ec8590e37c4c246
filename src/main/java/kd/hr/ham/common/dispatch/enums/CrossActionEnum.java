package kd.hr.ham.common.dispatch.enums;

/**
 * 与外派重叠的人员异动动作（编码为4位动作id），各带提示语id
 */
public enum CrossActionEnum {

    DISPATCH_QUIT("1010", "离职", 1001L),
    DISPATCH_RETIRE("1020", "退休", 1002L),
    DISPATCH_REHIRE("1030", "再入职", 1003L),
    DISPATCH_REG("1040", "转正", 1004L),
    DISPATCH_TRANSFERINCO("1050", "调入", 1005L),
    DISPATCH_TRANSFEROUTCO("1060", "调出", 1006L),
    DISPATCH_PARTTIME("1070", "兼职", 1007L),
    // 其他异动
    OTHER("0000", "人事异动", 1000L);

    private final String code;

    private final String name;

    private final Long prompId;

    CrossActionEnum(String code, String name, Long prompId) {
        this.code = code;
        this.name = name;
        this.prompId = prompId;
    }

    public String getName() {
        return name;
    }

    public Long getPrompId() {
        return prompId;
    }

    /** 按动作id取动作，未知动作为 OTHER */
    public static CrossActionEnum getAction(String actionId) {
        for (CrossActionEnum value : values()) {
            if (value.code.equals(actionId)) {
                return value;
            }
        }
        return OTHER;
    }
}
