package kd.hr.ham.common.dispatch.constants;

/**
 * 外派申请单常量
 */
public interface DispatchBillConstants {

    /** 派出页面 */
    String PAGE_DISPATCH_OUT = "ham_dispatchout";

    /** 派入页面 */
    String PAGE_DISPATCH_IN = "ham_dispatchin";
}
