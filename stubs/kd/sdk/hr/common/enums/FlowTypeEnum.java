// Stand-in for the HR SDK's person flow type: the flow a change record takes the person into.
package kd.sdk.hr.common.enums;

public enum FlowTypeEnum {

    /** 流入 */
    IN("1");

    private final String value;

    FlowTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
