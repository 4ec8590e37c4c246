package kd.hr.ham.common.dispatch.utils;

import java.util.Collection;

/**
 * 集合工具
 */
public class CollUtils {

    /** null 或无元素 */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }
}
