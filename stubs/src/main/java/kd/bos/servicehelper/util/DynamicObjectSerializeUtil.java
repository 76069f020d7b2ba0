// Stand-in for the Kingdee Cosmic platform (kd.bos): objects as JSON (an array of their values, entries as arrays, basedata as ids).
package kd.bos.servicehelper.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * The type argument of serialize is ignored in this stub. Each object becomes a map of its stored
 * values, with entry rows as lists and referenced objects as their ids, written by
 * SerializationUtils.
 */
public class DynamicObjectSerializeUtil {
    public static String serialize(Object[] objects, DynamicObjectType type) {
        List<Object> out = new ArrayList<>();
        for (Object o : objects) {
            out.add(plain(o));
        }
        return SerializationUtils.toJsonString(out);
    }

    private static Object plain(Object o) {
        if (o instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject r : (DynamicObjectCollection) o) {
                rows.add(plain(r));
            }
            return rows;
        }
        if (o instanceof DynamicObject) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((DynamicObject) o).getDataStorage().entrySet()) {
                Object v = e.getValue();
                m.put(e.getKey(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : plain(v));
            }
            return m;
        }
        return o;
    }
}
