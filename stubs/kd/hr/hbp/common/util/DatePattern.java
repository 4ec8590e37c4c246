// Stand-in for the HR base platform's date patterns: pattern texts for SimpleDateFormat.
package kd.hr.hbp.common.util;

public class DatePattern {

    public static final String YYYY_MM_DD = "yyyy-MM-dd";
}
