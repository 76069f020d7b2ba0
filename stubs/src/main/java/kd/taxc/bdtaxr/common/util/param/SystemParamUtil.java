// Stand-in for the tax base library kd.taxc.bdtaxr: app parameters. A value is what was set for the app, key and org
// (or for the app and key with no org); otherwise null. Nothing in the project sets them, so setAppParameter is a
// stand-in-only setter (for tests and by-hand runs).
package kd.taxc.bdtaxr.common.util.param;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SystemParamUtil {

    private static final Map<String, Object> VALUES = new ConcurrentHashMap<>();

    private static String key(String app, String key, Long orgId) {
        return app + '|' + key + '|' + (orgId == null ? "" : orgId.toString());
    }

    public static Object getAppParameter(String app, String key, Long orgId) {
        Object v = VALUES.get(key(app, key, orgId));
        return v != null ? v : VALUES.get(key(app, key, null));
    }

    /** Stand-in only: set (value null = remove) a parameter for one org, or for all orgs when orgId is null. */
    public static void setAppParameter(String app, String key, Long orgId, Object value) {
        if (value == null) {
            VALUES.remove(key(app, key, orgId));
        } else {
            VALUES.put(key(app, key, orgId), value);
        }
    }
}
