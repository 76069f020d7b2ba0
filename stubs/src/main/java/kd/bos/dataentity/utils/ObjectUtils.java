// Stand-in for the Kingdee Cosmic platform (kd.bos): emptiness checks (null, "", empty collection/map/array).
package kd.bos.dataentity.utils;

public class ObjectUtils {
    public static boolean isEmpty(Object o) {
        return org.apache.commons.lang3.ObjectUtils.isEmpty(o);
    }

    public static boolean isNotEmpty(Object o) {
        return !isEmpty(o);
    }
}
