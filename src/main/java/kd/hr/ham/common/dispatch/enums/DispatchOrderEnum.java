/*
 * Codes for which side of a dispatch submits first. DispatchBillStatusHandler splits its submit
 * events by this order.
 */
package kd.hr.ham.common.dispatch.enums;

/**
 * 派出派入顺序（外派单 disoutinorder）
 */
public enum DispatchOrderEnum {

    // 先派出后派入
    OUT_2_IN("1"),
    // 先派入后派出
    IN_2_OUT("2");

    private final String order;

    DispatchOrderEnum(String order) {
        this.order = order;
    }

    public String getOrder() {
        return order;
    }
}
