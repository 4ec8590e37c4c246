package kd.hr.ham.common.dispatch.constants;

/**
 * 派返单常量
 */
public interface DispbackBillConstants {

    /** 派返单实体 */
    String ENTITY_DISPBACK = "ham_dispback";
}
