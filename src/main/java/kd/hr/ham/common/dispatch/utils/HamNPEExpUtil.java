/*
 * Throws KDBizException with the caller's message when the object is null; empty strings and zero
 * still pass.
 */
package kd.hr.ham.common.dispatch.utils;

import kd.bos.exception.KDBizException;

/**
 * 空对象校验
 */
public class HamNPEExpUtil {

    /** 对象为空时抛出业务异常 */
    public static void throwExp(Object obj, String msg) {
        if (obj == null) {
            throw new KDBizException(msg);
        }
    }
}
