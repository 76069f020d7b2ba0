// Stand-in for the tax base library kd.taxc.bdtaxr: string helpers.
package kd.taxc.bdtaxr.common.util.string;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

public class StringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return StringUtils.equalsIgnoreCase(a, b);
    }

    public static boolean equalsAnyIgnoreCase(String s, String... candidates) {
        return StringUtils.equalsAnyIgnoreCase(s, candidates);
    }

    public static String join(Collection<?> items, String separator) {
        return items == null ? null : StringUtils.join(items, separator);
    }
}
