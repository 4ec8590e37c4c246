/*
 * Ties the incoming and outgoing dispatch pages to their page keys, which come from
 * DispatchBillConstants so both places share one value.
 */
package kd.hr.ham.common.dispatch.enums;

import kd.hr.ham.common.dispatch.constants.DispatchBillConstants;

/**
 * 外派单页面类型
 */
public enum DispatchPageTypeEnum {

    // 派入页面
    DISPATCH_IN(DispatchBillConstants.PAGE_DISPATCH_IN),
    // 派出页面
    DISPATCH_OUT(DispatchBillConstants.PAGE_DISPATCH_OUT);

    private final String pageKey;

    DispatchPageTypeEnum(String pageKey) {
        this.pageKey = pageKey;
    }

    public String getPageKey() {
        return pageKey;
    }
}
