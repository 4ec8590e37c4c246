/*
 * Thin wrappers over HRCollUtil.isNotEmpty, so the two methods always give opposite answers for
 * the same collection.
 */
package kd.hr.ham.common.dispatch.utils;

import java.util.Collection;

import kd.hr.hbp.common.util.HRCollUtil;

/**
 * 集合工具
 */
public class CollUtils {

    /** null 或无元素 */
    public static boolean isEmpty(Collection<?> collection) {
        return !HRCollUtil.isNotEmpty(collection);
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return HRCollUtil.isNotEmpty(collection);
    }
}
