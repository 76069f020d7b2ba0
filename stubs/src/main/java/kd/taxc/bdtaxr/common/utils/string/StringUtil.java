// Stand-in for the tax base library kd.taxc.bdtaxr: the second string-helper package the code imports.
package kd.taxc.bdtaxr.common.utils.string;

import org.apache.commons.lang3.StringUtils;

public class StringUtil {

    public static boolean isNotEmpty(String s) {
        return StringUtils.isNotEmpty(s);
    }

    public static boolean isNotBlank(String s) {
        return StringUtils.isNotBlank(s);
    }
}
