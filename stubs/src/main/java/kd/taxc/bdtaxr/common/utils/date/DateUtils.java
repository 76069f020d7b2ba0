// Stand-in for the tax base library kd.taxc.bdtaxr: the second date-helper package the code imports.
package kd.taxc.bdtaxr.common.utils.date;

import java.util.Date;

public class DateUtils {

    public static Date getFirstDateOfYear(Date d) {
        return kd.taxc.bdtaxr.common.util.date.DateUtils.getFirstDateOfYear(d);
    }

    public static Date getLastDateOfYear(Date d) {
        return kd.taxc.bdtaxr.common.util.date.DateUtils.getLastDateOfYear(d);
    }

    /** The same day at 00:00:00. */
    public static Date getDayFirst(Date d) {
        return kd.taxc.bdtaxr.common.util.date.DateUtils.getDayFirst(d);
    }
}
