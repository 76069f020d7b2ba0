// Stand-in for the Kingdee Cosmic platform (kd.bos): a data object over a DynamicObjectType; values by name or dotted path.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.time.DateUtils;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.metadata.DataStore;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** Stand-in: the raw values by property name (basedata fields may hold an id), as kept by the store. */
    public Map<String, Object> getDataStorage() {
        return values;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || values.containsKey(name);
    }

    /** A value by name or dotted path (org.id, org.name, entry.field -> first row). */
    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot < 0 || values.containsKey(name) || type.getProperty(name) != null) {
            return resolve(name);
        }
        Object head = get(name.substring(0, dot));
        String rest = name.substring(dot + 1);
        if (head instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) head;
            head = rows.isEmpty() ? null : rows.get(0);
        }
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).get(rest);
        }
        return head != null && "id".equals(rest) ? head : null;
    }

    /** A basedata field holding an id is read as the stored object when the field's base entity is known. */
    private Object resolve(String name) {
        Object v = values.get(name);
        if (v == null || v instanceof DynamicObject || v instanceof DynamicObjectCollection) {
            return v;
        }
        DynamicProperty p = type.getProperty(name);
        if (p instanceof BasedataProp && ((BasedataProp) p).getBaseEntityId() != null) {
            DynamicObject ref = DataStore.find(((BasedataProp) p).getBaseEntityId(), v);
            if (ref != null) {
                values.put(name, ref);
                return ref;
            }
        }
        return v;
    }

    public void set(String name, Object value) {
        type.registerProperty(name, value);
        if (value instanceof DynamicObjectCollection) {
            type.getEntryType(name);
        }
        values.put(name, value);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null || v instanceof String) {
            return (String) v;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? null : pk.toString();
        }
        return v.toString();
    }

    public long getLong(String name) {
        BigDecimal d = toDecimal(get(name));
        return d == null ? 0L : d.longValue();
    }

    public int getInt(String name) {
        BigDecimal d = toDecimal(get(name));
        return d == null ? 0 : d.intValue();
    }

    /** By property position in the type (entry rows: 0 = id, 1 = seq). */
    public int getInt(int index) {
        return getInt(type.getProperties().get(index).getName());
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal d = toDecimal(get(name));
        return d == null ? BigDecimal.ZERO : d;
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return DateUtils.parseDate(s, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy-MM", "yyyyMMdd");
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    /** The rows of an entry; an entry never set is created empty (and kept), so rows can be added to it. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type.getEntryType(name), this);
        values.put(name, rows);
        return rows;
    }

    private static BigDecimal toDecimal(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
