// Stand-in for the HR base platform's date-time helper: day arithmetic, formatting, parsing and day-granularity comparisons.
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

public class HRDateTimeUtils {

    private static final String DATE_PATTERN = "yyyy-MM-dd";

    public static Date addDay(Date date, long days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, (int) days);
        return calendar.getTime();
    }

    /** 按格式输出，日期为空时为 null */
    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** 按 yyyy-MM-dd 输出 */
    public static String format(Date date) {
        return format(date, DATE_PATTERN);
    }

    public static boolean isAfterNow(Date date) {
        return date.after(new Date());
    }

    /** 时长（天），含开始、结束当天 */
    public static int getDurationToDatabase(Date startDate, Date endDate) {
        return (int) ChronoUnit.DAYS.between(toDay(startDate), toDay(endDate)) + 1;
    }

    /** 解析 yyyy-MM-dd 开头的文本 */
    public static Date parseDate(String text) throws ParseException {
        if (text == null) {
            throw new ParseException("date text is null", 0);
        }
        return new SimpleDateFormat(DATE_PATTERN).parse(text);
    }

    public static boolean dayAfter(Date date, Date other) {
        return toDay(date).isAfter(toDay(other));
    }

    public static boolean dayBefore(Date date, Date other) {
        return toDay(date).isBefore(toDay(other));
    }

    public static boolean dayEquals(Date date, Date other) {
        return toDay(date).isEqual(toDay(other));
    }

    private static LocalDate toDay(Date date) {
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
