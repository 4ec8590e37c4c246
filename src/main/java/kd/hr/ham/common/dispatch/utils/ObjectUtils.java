/*
 * Treats a value as empty when HRObjectUtils does, or when it is a number equal to zero, such as
 * 0L or 0.0.
 */
package kd.hr.ham.common.dispatch.utils;

import kd.hr.hbp.common.util.HRObjectUtils;

/**
 * 对象判空工具：HRObjectUtils 视为空的，以及数值0，均视为空
 */
public class ObjectUtils {

    public static boolean isEmpty(Object obj) {
        // 基础资料id等数值，0 视为未填
        return HRObjectUtils.isEmpty(obj) || obj instanceof Number && ((Number) obj).doubleValue() == 0;
    }
}
