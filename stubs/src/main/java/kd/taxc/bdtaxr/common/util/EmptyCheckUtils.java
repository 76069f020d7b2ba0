// Stand-in for the tax base library kd.taxc.bdtaxr: emptiness checks for any value.
package kd.taxc.bdtaxr.common.util;

import org.apache.commons.lang3.ObjectUtils;

public class EmptyCheckUtils {

    /** null, "", blank text, empty collection/map/array. */
    public static boolean isEmpty(Object o) {
        if (o instanceof CharSequence) {
            return o.toString().trim().isEmpty();
        }
        return ObjectUtils.isEmpty(o);
    }

    public static boolean isNotEmpty(Object o) {
        return !isEmpty(o);
    }
}
