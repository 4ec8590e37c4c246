/*
 * Date helpers for dispatch code: the current time, and a lenient conversion of a field value to a
 * Date.
 */
package kd.hr.ham.common.dispatch.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 外派日期工具
 */
public class DispatchDateUtils {

    public static Date now() {
        return new Date();
    }

    /**
     * 取日期：日期原样返回，文本按格式解析，空值返回 null
     */
    public static Date getDate(Object value, String pattern) {
        if (value instanceof Date) {
            return (Date) value;
        }
        // Text made only of spaces also counts as empty.
        if (ObjectUtils.isEmpty(value) || value.toString().trim().isEmpty()) {
            return null;
        }
        try {
            // A new SimpleDateFormat is built on each call because that class is not thread-safe.
            // It is lenient by default, so out-of-range parts roll over instead of failing.
            return new SimpleDateFormat(pattern).parse(value.toString().trim());
        } catch (ParseException e) {
            // Text that does not match the pattern ends in a business exception naming both the
            // value and the pattern.
            throw new KDBizException(String.format(
                    ResManager.loadKDString("日期“%s”不符合格式%s。", "DispatchDateUtils_0", "hr-ham-business"), value, pattern));
        }
    }
}
