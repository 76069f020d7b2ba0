// Stand-in for the tax base library kd.taxc.bdtaxr: a JVM-wide cache of computed formula results by key.
package kd.taxc.bdtaxr.common.refactor.formula.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheUtils {

    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    public static Object get(String key) {
        return key == null ? null : CACHE.get(key);
    }

    public static void put(String key, Object value) {
        if (key != null) {
            if (value == null) {
                CACHE.remove(key);
            } else {
                CACHE.put(key, value);
            }
        }
    }
}
