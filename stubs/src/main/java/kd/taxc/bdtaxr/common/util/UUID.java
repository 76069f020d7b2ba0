// Stand-in for the tax base library kd.taxc.bdtaxr: random unique id as text.
package kd.taxc.bdtaxr.common.util;

public class UUID {

    public static String randomUUID() {
        return java.util.UUID.randomUUID().toString();
    }
}
