// Stand-in for the tax base library kd.taxc.bdtaxr: object helpers.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class ObjectUtils {

    /** Text form of a value by its type: dates as yyyy-MM-dd, decimals plain, base data by id, null stays null. */
    public static String getStringByType(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return DateUtils.format((Date) value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value.toString();
    }
}
