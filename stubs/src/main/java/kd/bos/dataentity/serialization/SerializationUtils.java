// Stand-in for the Kingdee Cosmic platform (kd.bos): JSON through fastjson (dates as "yyyy-MM-dd HH:mm:ss", no $ref);
// JSON objects come back as LinkedHashMap, arrays as ArrayList.
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class SerializationUtils {
    public static String toJsonString(Object o) {
        return JSON.toJSONStringWithDateFormat(o, "yyyy-MM-dd HH:mm:ss", SerializerFeature.DisableCircularReferenceDetect);
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<T> type) {
        if (json == null) {
            return null;
        }
        if (type == Object.class || Map.class.isAssignableFrom(type) || Collection.class.isAssignableFrom(type)) {
            return (T) plain(JSON.parse(json, Feature.OrderedField));
        }
        return JSON.parseObject(json, type);
    }

    /** JSONObject -> LinkedHashMap, JSONArray -> ArrayList, recursively. */
    static Object plain(Object o) {
        if (o instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                m.put(String.valueOf(e.getKey()), plain(e.getValue()));
            }
            return m;
        }
        if (o instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object x : (List<?>) o) {
                l.add(plain(x));
            }
            return l;
        }
        return o;
    }
}
