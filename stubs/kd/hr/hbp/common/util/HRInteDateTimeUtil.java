// Stand-in for the HR base platform's field date formatter: gives a date field's value as "yyyy-MM-dd" text.
package kd.hr.hbp.common.util;

import java.util.Date;

public class HRInteDateTimeUtil {

    /** 字段日期文本（所有日期字段均按 yyyy-MM-dd 显示），日期为空时为 null */
    public static String formatDate(String entityNumber, String fieldKey, Date date) {
        return HRDateTimeUtils.format(date, DatePattern.YYYY_MM_DD);
    }
}
