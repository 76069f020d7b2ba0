// Stand-in for the tax base library kd.taxc.bdtaxr: turns a saved filter condition (JSON of FilterCondition:
// filterRow[{fieldName, compareType, value[{id,value}], logic}]) into a QFilter on the entity's fields.
// Rows are joined left to right by their logic; brackets are not modelled.
package kd.taxc.bdtaxr.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.LogicOperate;
import kd.bos.orm.query.QFilter;

public class FilterBuilderUtils {

    private static final List<String> OPERATORS = Arrays.asList("=", "!=", "<>", ">", ">=", "<", "<=", "in", "not in",
            "like", "not like", "is null", "is not null");

    /** The filter, or null when the condition has no rows. Fields are paths of {@code entity}. */
    public static QFilter buildFilter(String conditionJson, String entity) {
        if (conditionJson == null || conditionJson.trim().isEmpty()) {
            return null;
        }
        List<?> rows = arr(JSON.parseObject(conditionJson), "filterRow");
        QFilter result = null;
        for (int i = 0; rows != null && i < rows.size(); i++) {
            Map<?, ?> row = (Map<?, ?>) rows.get(i);
            String field = str(row, "fieldName");
            String cp = str(row, "compareType");
            String op = CompareTypeEnum.EQUAL.getId().equals(cp) ? "=" : cp == null ? null : cp.trim().toLowerCase();
            if (field == null || !OPERATORS.contains(op)) {
                throw new IllegalArgumentException("unsupported filter row: " + row);
            }
            List<Object> values = new ArrayList<>();
            List<?> vs = arr(row, "value");
            for (int j = 0; vs != null && j < vs.size(); j++) {
                Object v = vs.get(j);
                if (v instanceof Map) {
                    Object val = get((Map<?, ?>) v, "value");
                    v = val != null ? val : get((Map<?, ?>) v, "id");
                }
                values.add(v);
            }
            Object value = op.startsWith("is") ? null : values.size() == 1 ? values.get(0) : values;
            if ("=".equals(op) && values.size() > 1) {
                op = "in";
            }
            QFilter f = new QFilter(field, op, value);
            if (result == null) {
                result = f;
            } else if (String.valueOf(LogicOperate.OR.getValue()).equals(str(row, "logic"))) {
                result = result.or(f);
            } else {
                result = result.and(f);
            }
        }
        return result;
    }

    private static Object get(Map<?, ?> o, String key) {
        for (Object k : o.keySet()) {
            if (key.equalsIgnoreCase(String.valueOf(k))) {
                return o.get(k);
            }
        }
        return null;
    }

    private static String str(Map<?, ?> o, String key) {
        Object v = get(o, key);
        return v == null ? null : v.toString();
    }

    private static List<?> arr(Map<?, ?> o, String key) {
        Object v = o == null ? null : get(o, key);
        return v instanceof List ? (List<?>) v : null;
    }
}
