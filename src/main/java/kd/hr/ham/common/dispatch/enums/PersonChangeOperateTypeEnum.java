/*
 * Numeric operation types for personnel changes. The values are boxed Integers, and PerChgEnum
 * turns two of them into the strings 1 and 3 with String.valueOf.
 */
package kd.hr.ham.common.dispatch.enums;

/**
 * 人员异动操作类型，值随通知消息的 operation 发出并由异动回调原样带回（见 PerChgEnum）
 */
public enum PersonChangeOperateTypeEnum {

    // 新建（提交通知）
    OPERATE_TYPE_PERSON_CHANGE_CREATE(1),
    // 修改（不发通知）
    OPERATE_TYPE_PERSON_CHANGE_MODIFY(2),
    // 终止（终止通知）
    OPERATE_TYPE_PERSON_CHANGE_TERMINATIO(3);

    private final Integer value;

    PersonChangeOperateTypeEnum(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
