// Stand-in for the tax base library kd.taxc.bdtaxr: collect values of a (dotted) property over a collection.
package kd.taxc.bdtaxr.common.db;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicObjectCollectionUtil {

    /** The non-null values of {@code path} (e.g. "org.id") over the rows. */
    public static Set<Object> getPkValueSet(DynamicObjectCollection rows, String path) {
        Set<Object> values = new LinkedHashSet<>();
        if (rows != null) {
            for (DynamicObject row : rows) {
                Object v = row.get(path);
                if (v instanceof DynamicObject) {
                    v = ((DynamicObject) v).getPkValue();
                }
                if (v != null) {
                    values.add(v);
                }
            }
        }
        return values;
    }
}
