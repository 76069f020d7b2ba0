// Stand-in for the tax base library kd.taxc.bdtaxr: objects kept in a page cache as JSON text.
package kd.taxc.bdtaxr.common.tctb.common.util;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IPageCache;

public class TreeUtils {

    public static <T> T getCache(IPageCache cache, String key, Class<T> type) {
        String text = cache == null ? null : cache.get(key);
        return text == null || text.isEmpty() ? null : JSON.parseObject(text, type);
    }

    public static void putCache(IPageCache cache, String key, Object value) {
        if (value == null) {
            cache.remove(key);
        } else {
            cache.put(key, JSON.toJSONString(value));
        }
    }
}
