/*
 * Names the two callback operations as the string forms of PersonChangeOperateTypeEnum values, so
 * SUBMIT is 1 and TERMINATION is 3; the modify value has no entry here.
 */
package kd.hr.ham.common.dispatch.enums;

/**
 * 人员异动回调的操作，与 PersonChangeOperateTypeEnum 的值对应
 */
public enum PerChgEnum {

    // 提交
    SUBMIT(String.valueOf(PersonChangeOperateTypeEnum.OPERATE_TYPE_PERSON_CHANGE_CREATE.getValue())),
    // 终止
    TERMINATION(String.valueOf(PersonChangeOperateTypeEnum.OPERATE_TYPE_PERSON_CHANGE_TERMINATIO.getValue()));

    private final String value;

    PerChgEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
