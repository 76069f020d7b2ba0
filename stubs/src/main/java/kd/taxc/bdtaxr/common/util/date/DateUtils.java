// Stand-in for the tax base library kd.taxc.bdtaxr: date helpers (periods, months, seasons, years, parsing, formatting).
package kd.taxc.bdtaxr.common.util.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    private static Calendar cal(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return c;
    }

    /** The date at 00:00:00.000. */
    static Date day(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    private static Date ymd(int year, int month0, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month0, 1);
        c.set(Calendar.DAY_OF_MONTH, dayOfMonth < 0 ? c.getActualMaximum(Calendar.DAY_OF_MONTH) : dayOfMonth);
        return day(c);
    }

    public static String format(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** Parses "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss", "yyyy-MM" or "yyyy"; null if empty or not a date. */
    public static Date stringToDate(String s) {
        if (s == null || s.trim().isEmpty()) {
            return null;
        }
        String t = s.trim();
        String p = t.length() > 10 ? (t.length() > 16 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm")
                : t.length() > 7 ? "yyyy-MM-dd" : t.length() > 4 ? "yyyy-MM" : "yyyy";
        return stringToDate(t, p);
    }

    public static Date stringToDate2(String s) {
        return stringToDate(s);
    }

    public static Date stringToDate(String s, String pattern) {
        if (s == null || s.trim().isEmpty()) {
            return null;
        }
        try {
            SimpleDateFormat f = new SimpleDateFormat(pattern);
            f.setLenient(false);
            return f.parse(s.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    public static Date addYear(Date d, int n) {
        Calendar c = cal(d);
        c.add(Calendar.YEAR, n);
        return c.getTime();
    }

    public static Date addMonth(Date d, int n) {
        Calendar c = cal(d);
        c.add(Calendar.MONTH, n);
        return c.getTime();
    }

    public static int getYearOfDate(Date d) {
        return cal(d).get(Calendar.YEAR);
    }

    /** Month 1..12. */
    public static int getMonthOfDate(Date d) {
        return cal(d).get(Calendar.MONTH) + 1;
    }

    /** Number of months a period spans, both ends counted (Apr..Jun = 3). */
    public static int getMonthDiff(Date start, Date end) {
        Calendar a = cal(start);
        Calendar b = cal(end);
        return (b.get(Calendar.YEAR) - a.get(Calendar.YEAR)) * 12 + b.get(Calendar.MONTH) - a.get(Calendar.MONTH) + 1;
    }

    public static Date getDayFirst(Date d) {
        return d == null ? null : day(cal(d));
    }

    public static Date getFirstDateOfYear(Date d) {
        return ymd(getYearOfDate(d), 0, 1);
    }

    public static Date getLastDateOfYear(Date d) {
        return ymd(getYearOfDate(d), 11, 31);
    }

    public static Date getLastDateOfYear1(Date d) {
        return getLastDateOfYear(d);
    }

    public static Date getFirstDateOfMonth(Date d) {
        Calendar c = cal(d);
        return ymd(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 1);
    }

    public static Date getLastDateOfMonth(Date d) {
        Calendar c = cal(d);
        return ymd(c.get(Calendar.YEAR), c.get(Calendar.MONTH), -1);
    }

    public static Date getLastDateOfMonth2(Date d) {
        return getLastDateOfMonth(d);
    }

    public static Date getFirstDateOfSeason(Date d) {
        Calendar c = cal(d);
        return ymd(c.get(Calendar.YEAR), c.get(Calendar.MONTH) / 3 * 3, 1);
    }

    public static Date getLastDateOfSeason(Date d) {
        Calendar c = cal(d);
        return ymd(c.get(Calendar.YEAR), c.get(Calendar.MONTH) / 3 * 3 + 2, -1);
    }

    /** Overlap of [s1,e1] and [s2,e2] (a null end is open); null when they do not overlap. */
    public static Date[] getIntersectionDate(Date s1, Date e1, Date s2, Date e2) {
        Date s = s1 == null ? s2 : s2 == null ? s1 : (s1.after(s2) ? s1 : s2);
        Date e = e1 == null ? e2 : e2 == null ? e1 : (e1.before(e2) ? e1 : e2);
        if (s != null && e != null && s.after(e)) {
            return null;
        }
        return new Date[]{s, e};
    }

    /** True when [start,end] is exactly one whole period of the given cycle (month, season or year). */
    public static boolean validDateRange(String period, Date start, Date end) {
        if (start == null || end == null) {
            return false;
        }
        Date first;
        Date last;
        if ("year".equals(period)) {
            first = getFirstDateOfYear(start);
            last = getLastDateOfYear(start);
        } else if ("season".equals(period)) {
            first = getFirstDateOfSeason(start);
            last = getLastDateOfSeason(start);
        } else if ("month".equals(period)) {
            first = getFirstDateOfMonth(start);
            last = getLastDateOfMonth(start);
        } else {
            return false;
        }
        return format(first).equals(format(start)) && format(last).equals(format(end));
    }
}
