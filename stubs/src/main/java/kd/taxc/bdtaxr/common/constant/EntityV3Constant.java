// Stand-in for the tax base library kd.taxc.bdtaxr: data-source entities read through template columns
// ("V3", base data tpo_col_member): each declare model's main table, mapped to its detail table.
package kd.taxc.bdtaxr.common.constant;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.taxc.bdtaxr.common.enums.MultiTableEnum;

public class EntityV3Constant {

    public static final Map<String, String> ENTITY_V3;

    static {
        Map<String, String> m = new HashMap<>();
        for (MultiTableEnum e : MultiTableEnum.values()) {
            m.put(e.getDeclareMainTable(), e.getDeclareDetailTabled());
        }
        ENTITY_V3 = Collections.unmodifiableMap(m);
    }
}
