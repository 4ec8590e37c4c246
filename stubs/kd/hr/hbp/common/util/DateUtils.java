// Stand-in for the HR base platform's date helper: parses a date text with a pattern.
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    public static Date stringToDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException exception) {
            throw new IllegalArgumentException("date text " + text + " does not match " + pattern, exception);
        }
    }
}
