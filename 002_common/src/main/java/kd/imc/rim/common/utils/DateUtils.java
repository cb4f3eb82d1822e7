package kd.imc.rim.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Date helpers. Default text form is yyyy-MM-dd.
 */
public class DateUtils {

    public static final String YYYY_MM_DD = "yyyy-MM-dd";
    public static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";

    /**
     * Month must be 01 to 12: "202403" matches, "202400" and "202413" do not.
     */
    private static final Pattern YYYYMM = Pattern.compile("^\\d{4}(0[1-9]|1[0-2])$");

    private DateUtils() {
    }

    public static String format(Date date) {
        return format(date, YYYY_MM_DD);
    }

    /** null date gives null. */
    public static String format(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        // A new SimpleDateFormat on every call, because one instance must not be shared between
        // threads.
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * Parses "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy/MM/dd", "yyyyMMdd", "yyyyMMddHHmmss"
     * or "yyyy年MM月dd日" (chosen by the text); blank or unparsable text gives null.
     */
    public static Date stringToDate(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        String text = value.trim();
        String pattern;
        if (text.contains("年")) {
            pattern = "yyyy年MM月dd日";
        } else if (text.matches("\\d{14}")) {
            pattern = "yyyyMMddHHmmss";
        } else if (text.matches("\\d{8}")) {
            pattern = "yyyyMMdd";
        } else if (text.matches("\\d{6}")) {
            // Six digits parse as the first day of that month at 00:00, e.g. "202403" gives March
            // 1.
            pattern = "yyyyMM";
        } else {
            // Turns "2024/03/05" and ISO "2024-03-05T10:20:30" into the dash-and-space layout of
            // the patterns below.
            text = text.replace('/', '-').replace('T', ' ');
            // The number of colons picks the pattern: "10:20:30" has 2 and "10:20" has 1.
            int colons = text.length() - text.replace(":", "").length();
            if (colons >= 2) {
                pattern = YYYY_MM_DD_HH_MM_SS;
                // Drops fractional seconds, e.g. "2024-03-05 10:20:30.123" becomes "2024-03-05
                // 10:20:30".
                int dot = text.indexOf('.');
                if (dot > 0) {
                    text = text.substring(0, dot);
                }
            } else if (colons == 1) {
                pattern = "yyyy-MM-dd HH:mm";
            } else {
                pattern = YYYY_MM_DD;
            }
        }
        return stringToDate(text, pattern);
    }

    /** Strict parse with the pattern; blank or unparsable text gives null. */
    public static Date stringToDate(String value, String pattern) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        // Strict parsing, so "2024-02-30" gives null instead of rolling over to March 1.
        sdf.setLenient(false);
        try {
            return sdf.parse(value.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /** Same as stringToDate(String); dates from recognition or checking in any of the usual forms. */
    public static Date getStandardDate(String value) {
        return stringToDate(value);
    }

    public static Date addDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addHour(Date date, int hours) {
        return add(date, Calendar.HOUR_OF_DAY, hours);
    }

    public static Date addMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    public static Date addYear(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    private static Date add(Date date, int field, int amount) {
        if (date == null) {
            return null;
        }
        // The server's default time zone decides day and month boundaries here and in every
        // Calendar below.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Calendar clamps the day of month, e.g. adding one month to January 31 of a leap year
        // gives February 29.
        c.add(field, amount);
        return c.getTime();
    }

    /** Negative when a is before b, 0 when equal, positive when after; null counts as earliest. */
    public static int compare(Date a, Date b) {
        if (a == null) {
            return b == null ? 0 : -1;
        }
        if (b == null) {
            return 1;
        }
        return a.compareTo(b);
    }

    /** Whole days from start to end (end minus start, by calendar day). */
    public static long daysBetween(Date end, Date start) {
        if (end == null || start == null) {
            return 0L;
        }
        long diff = trunc(end).getTime() - trunc(start).getTime();
        // Rounds instead of truncating because a day across a daylight-saving change lasts 23 or
        // 25 hours. The result is negative when end is before start.
        return Math.round(diff / (double) TimeUnit.DAYS.toMillis(1));
    }

    /**
     * Splits [start, end] into consecutive day ranges of at most days days each, in order; each range
     * runs from the first day 00:00:00 to the last day 23:59:59, the last one ends at end's day.
     */
    public static Map<Date, Date> cutTimeRange(Date start, Date end, int days) {
        Map<Date, Date> ranges = new LinkedHashMap<>();
        if (start == null || end == null) {
            return ranges;
        }
        // A days value of 0 or less counts as 1, so the loop always moves forward.
        int step = Math.max(1, days);
        Date from = trunc(start);
        Date last = trunc(end);
        while (!from.after(last)) {
            // Example: March 1 to March 10 with days 4 gives 1–4, 5–8 and 9–10. If start is after
            // end, the map is empty.
            Date to = addDay(from, step - 1);
            if (to.after(last)) {
                to = last;
            }
            ranges.put(from, getDayEnd(to));
            from = addDay(to, 1);
        }
        return ranges;
    }

    public static Date getDayStart(Date date) {
        return trunc(date);
    }

    /** The date with the time set to 00:00:00.000. */
    public static Date trunc(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    private static Date getDayEnd(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(trunc(date));
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        // Milliseconds stay 0 from trunc, so the end is 23:59:59.000.
        return c.getTime();
    }

    /** First day of the month, 00:00:00. */
    public static Date getFirstDateOfMonth(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(trunc(date));
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    /** Last day of the month, 23:59:59. */
    public static Date getLastDateOfMonth(Date date) {
        Date last = getLastDateOfMonthZero(date);
        return last == null ? null : getDayEnd(last);
    }

    /** Last day of the month, 00:00:00. */
    public static Date getLastDateOfMonthZero(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(getFirstDateOfMonth(date));
        // First of the next month minus one day is the last day, e.g. 29 for February of a leap
        // year.
        c.add(Calendar.MONTH, 1);
        c.add(Calendar.DAY_OF_MONTH, -1);
        return c.getTime();
    }

    /** True when the month of period has ended before date (e.g. period 202403 is overdue on 2024-04-01). */
    public static boolean isOverdue(Date period, Date date) {
        if (period == null || date == null) {
            return false;
        }
        // period may be any day of its month; only its month counts.
        return getLastDateOfMonth(period).before(date);
    }

    /** True when the time of day is 00:00:00 (milliseconds ignored). */
    public static boolean isTimeZero(Date date) {
        if (date == null) {
            return false;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0 && c.get(Calendar.SECOND) == 0;
    }

    /** A tax period of the form yyyyMM, month 01 to 12. */
    public static boolean matchyyyyMM(String value) {
        return value != null && YYYYMM.matcher(value).matches();
    }
}
