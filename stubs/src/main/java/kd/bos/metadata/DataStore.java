// Stand-in-only: the in-memory data store of the stand-in platform (entity number -> id -> stored object) and the
// QFilter evaluation behind SaveServiceHelper, BusinessDataServiceHelper, QueryServiceHelper and DeleteServiceHelper.
// Project code and other stand-ins go through those Kingdee helpers; tests may call clear(). An entity whose app metadata
// has table=<entity> (a query list over another entity's table) reads and writes that entity's records.
package kd.bos.metadata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.apache.commons.lang3.time.DateUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

/**
 * Keeps saved objects as copies in a static map (stored entity, then a Long key) and answers the
 * save, load, query, exists and delete helpers from it, testing each QFilter in Java; the Kingdee
 * platform writes to a database and turns filters into SQL. In this stub nothing outlives the JVM,
 * and only clear() empties the map. Reads return copies, so a change to a loaded object reaches
 * the store only when that object is saved again.
 */
public final class DataStore {
    private static final Map<String, LinkedHashMap<Object, DynamicObject>> DATA = new HashMap<>();
    private static final Map<String, DynamicObject> NONE = Collections.emptyMap();
    /**
     * New ids come from this one counter, shared by all entities, not from the platform's id
     * generator; a key already used in the same table is skipped. For example, the first object
     * saved into an empty store gets id 100000 and the next gets 100001.
     */
    private static long nextId = 100000L;

    private DataStore() {
    }

    /** Forgets all stored data (for tests). */
    public static synchronized void clear() {
        DATA.clear();
    }

    // ---- writing

    /** Gives new objects and entry rows a Long id (rows also seq), stores copies, returns the objects. */
    public static synchronized Object[] save(DynamicObject[] objects) {
        for (DynamicObject o : objects) {
            Map<Object, DynamicObject> table = DATA.computeIfAbsent(stored(o.getDataEntityType().getName()), k -> new LinkedHashMap<>());
            assignIds(o, table);
            table.put(key(o.getPkValue()), copy(o, true));
            markLeaf(o, table);
        }
        return objects;
    }

    /** In a tree (its parent field is based on the entity itself) a saved object without children is a leaf, its parent not. */
    private static void markLeaf(DynamicObject o, Map<Object, DynamicObject> table) {
        DynamicProperty p = o.getDataEntityType().getProperty("parent");
        if (!(p instanceof BasedataProp) || !o.getDataEntityType().getName().equals(((BasedataProp) p).getBaseEntityId())) {
            return;
        }
        Object id = key(o.getPkValue());
        boolean leaf = true;
        for (DynamicObject other : table.values()) {
            leaf &= !id.equals(key(other.getDataStorage().get("parent")));
        }
        o.set("isleaf", leaf);
        table.get(id).set("isleaf", leaf);
        DynamicObject parent = table.get(key(table.get(id).getDataStorage().get("parent")));
        if (parent != null) {
            parent.set("isleaf", false);
        }
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        List<DynamicObject> hits = select(entity, filters);
        Map<Object, DynamicObject> table = DATA.get(stored(entity));
        for (DynamicObject o : hits) {
            table.remove(key(o.getPkValue()));
        }
        return hits.size();
    }

    public static synchronized int delete(String entity, Object[] ids) {
        Map<Object, DynamicObject> table = DATA.get(stored(entity));
        int n = 0;
        for (Object id : ids) {
            if (table != null && table.remove(key(id)) != null) {
                n++;
            }
        }
        return n;
    }

    // ---- reading

    /** A copy of the stored object, or null. */
    public static synchronized DynamicObject find(String entity, Object id) {
        DynamicObject o = peek(entity, id);
        return o == null ? null : copy(o, false);
    }

    /** Copies of the stored objects with these ids (in that order; unknown ids skipped). */
    public static synchronized DynamicObject[] load(String entity, Object[] ids) {
        List<DynamicObject> out = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject o = find(entity, id);
            if (o != null) {
                out.add(o);
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    /** Copies of the stored objects matching all filters, ordered ("f1 asc, f2 desc"; null = as stored). */
    public static synchronized DynamicObject[] load(String entity, QFilter[] filters, String orderBy) {
        List<Object[]> hits = new ArrayList<>();
        for (DynamicObject o : select(entity, filters)) {
            hits.add(new Object[] {o, NONE});
        }
        sort(hits, orderBy, Collections.<String, String>emptyMap());
        DynamicObject[] out = new DynamicObject[hits.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = copy((DynamicObject) hits.get(i)[0], false);
        }
        return out;
    }

    public static synchronized boolean exists(String entity, QFilter[] filters) {
        return !select(entity, filters).isEmpty();
    }

    /**
     * Flat rows: one column per selected item ("path", "path alias" or "path as alias"; named by alias or the path as
     * written; a basedata field gives its id); one row per combination of the entry rows the selected paths go through.
     */
    public static synchronized DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        Map<String, String> cols = new LinkedHashMap<>();
        for (String item : (fields == null ? "" : fields).split(",")) {
            String[] w = item.trim().split("\\s+");
            if (!w[0].isEmpty()) {
                cols.put(w.length > 1 ? w[w.length - 1] : w[0], w[0]);
            }
        }
        List<String> paths = new ArrayList<>(cols.values());
        List<Object[]> hits = new ArrayList<>();
        for (DynamicObject o : table(entity)) {
            List<Map<String, DynamicObject>> binds = new ArrayList<>();
            expand(o, paths, NONE, binds);
            for (Map<String, DynamicObject> b : binds) {
                if (matches(o, filters, b)) {
                    hits.add(new Object[] {o, b});
                }
            }
        }
        sort(hits, orderBy, cols);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String name : cols.keySet()) {
            rowType.registerProperty(name, null);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (Object[] h : hits) {
            if (top >= 0 && rows.size() >= top) {
                break;
            }
            DynamicObject row = rows.addNew();
            for (Map.Entry<String, String> c : cols.entrySet()) {
                Object v = first(values((DynamicObject) h[0], c.getValue(), bind(h)));
                row.getDataStorage().put(c.getKey(), v == null && isBasedata(entity, c.getValue()) ? (Object) 0L : v);
            }
        }
        return rows;
    }

    // ---- internals

    /** An empty basedata column ("field" or "field.id" of a header basedata field) reads as id 0, as on the platform. */
    private static boolean isBasedata(String entity, String path) {
        String field = path.endsWith(".id") ? path.substring(0, path.length() - 3) : path;
        return field.indexOf('.') < 0 && EntityMetadataCache.getDataEntityType(entity).getProperty(field) instanceof BasedataProp;
    }

    /** The entity whose records an entity holds: its metadata's table=, else itself. */
    private static String stored(String entity) {
        String table = AppMetadata.get(entity).getProperty("table");
        return table == null ? entity : table.trim();
    }

    private static Collection<DynamicObject> table(String entity) {
        Map<Object, DynamicObject> t = DATA.get(stored(entity));
        return t == null ? Collections.<DynamicObject>emptyList() : t.values();
    }

    private static DynamicObject peek(String entity, Object id) {
        Map<Object, DynamicObject> t = DATA.get(stored(entity));
        return t == null || id == null ? null : t.get(key(id));
    }

    private static List<DynamicObject> select(String entity, QFilter[] filters) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject o : table(entity)) {
            if (matches(o, filters, NONE)) {
                out.add(o);
            }
        }
        return out;
    }

    private static Object key(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id instanceof String && ((String) id).trim().matches("-?\\d{1,18}")) {
            return Long.valueOf(((String) id).trim());
        }
        return id;
    }

    private static void assignIds(DynamicObject o, Map<Object, DynamicObject> table) {
        Object id = o.getPkValue();
        if (id == null || "".equals(id) || (id instanceof Number && ((Number) id).longValue() == 0)) {
            long n;
            do {
                n = nextId++;
            } while (table.containsKey(n));
            o.set("id", n);
        }
        for (Object v : new ArrayList<>(o.getDataStorage().values())) {
            if (v instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    row.set("seq", seq++);
                    assignIds(row, table);
                }
            }
        }
    }

    /** Deep copy; for the store, a basedata object that is itself stored is kept as its id (read back from the store). */
    private static DynamicObject copy(DynamicObject o, boolean forStore) {
        DynamicObject c = new DynamicObject(o.getDataEntityType());
        fill(o, c, forStore);
        return c;
    }

    private static void fill(DynamicObject from, DynamicObject to, boolean forStore) {
        for (Map.Entry<String, Object> e : from.getDataStorage().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectCollection rows = src instanceof LocaleDynamicObjectCollection
                        ? new LocaleDynamicObjectCollection(src.getDynamicObjectType(), to)
                        : new DynamicObjectCollection(src.getDynamicObjectType(), to);
                for (DynamicObject r : src) {
                    fill(r, rows.addNew(), forStore);
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                DynamicProperty p = from.getDataEntityType().getProperty(e.getKey());
                String base = ref.getDataEntityType().getName();
                boolean stored = p instanceof BasedataProp && base.equals(((BasedataProp) p).getBaseEntityId())
                        && peek(base, ref.getPkValue()) != null;
                v = forStore && stored ? ref.getPkValue() : copy(ref, forStore);
            } else if (v instanceof Date) {
                v = ((Date) v).clone();
            }
            to.getDataStorage().put(e.getKey(), v);
        }
    }

    /** One value of a path; stops at the first entry not bound in bind (unbound[0] = its path; returns its rows). */
    private static Object walk(DynamicObject obj, String path, Map<String, DynamicObject> bind, String[] unbound) {
        String[] parts = path.split("\\.");
        Object cur = obj;
        String prefix = null;
        for (int i = 0; i < parts.length; i++) {
            if (cur == null) {
                return null;
            }
            if (!(cur instanceof DynamicObject)) {
                return "id".equals(parts[i]) && i == parts.length - 1 ? cur : null;
            }
            DynamicObject d = (DynamicObject) cur;
            prefix = prefix == null ? parts[i] : prefix + "." + parts[i];
            Object v = d.getDataStorage().get(parts[i]);
            if (v instanceof DynamicObjectCollection) {
                if (!bind.containsKey(prefix)) {
                    unbound[0] = prefix;
                    return v;
                }
                v = bind.get(prefix);
            } else if (v != null && !(v instanceof DynamicObject) && i < parts.length - 1 && !"id".equals(parts[i + 1])) {
                DynamicProperty p = d.getDataEntityType().getProperty(parts[i]);
                v = p instanceof BasedataProp ? peek(((BasedataProp) p).getBaseEntityId(), v) : null;
            }
            cur = v;
        }
        return cur;
    }

    /** All values of a path: through entries not bound, one per row (none if such an entry is empty). */
    private static List<Object> values(DynamicObject obj, String path, Map<String, DynamicObject> bind) {
        String[] unbound = new String[1];
        Object v = walk(obj, path, bind, unbound);
        if (unbound[0] == null) {
            return Collections.singletonList(scalar(v));
        }
        List<Object> out = new ArrayList<>();
        for (DynamicObject row : (DynamicObjectCollection) v) {
            Map<String, DynamicObject> b = new HashMap<>(bind);
            b.put(unbound[0], row);
            out.addAll(values(obj, path, b));
        }
        return out;
    }

    /** The entry-row bindings for projecting the paths: the cross product of the rows of the entries they go through. */
    private static void expand(DynamicObject obj, List<String> paths, Map<String, DynamicObject> bind, List<Map<String, DynamicObject>> out) {
        for (String p : paths) {
            String[] unbound = new String[1];
            Object v = walk(obj, p, bind, unbound);
            if (unbound[0] != null) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                List<DynamicObject> choices = rows.isEmpty() ? Collections.<DynamicObject>singletonList(null) : rows;
                for (DynamicObject r : choices) {
                    Map<String, DynamicObject> b = new HashMap<>(bind);
                    b.put(unbound[0], r);
                    expand(obj, paths, b, out);
                }
                return;
            }
        }
        out.add(bind);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, DynamicObject> bind(Object[] hit) {
        return (Map<String, DynamicObject>) hit[1];
    }

    private static Object first(List<Object> l) {
        return l.isEmpty() ? null : l.get(0);
    }

    private static void sort(List<Object[]> hits, String orderBy, Map<String, String> cols) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        String[] items = orderBy.trim().split("\\s*,\\s*");
        hits.sort((x, y) -> {
            for (String item : items) {
                String[] w = item.split("\\s+");
                String path = cols.containsKey(w[0]) ? cols.get(w[0]) : w[0];
                Object a = first(values((DynamicObject) x[0], path, bind(x)));
                Object b = first(values((DynamicObject) y[0], path, bind(y)));
                int c = a == null ? (b == null ? 0 : -1) : b == null ? 1 : cmp(a, b);
                if (c != 0) {
                    return w.length > 1 && w[1].equalsIgnoreCase("desc") ? -c : c;
                }
            }
            return 0;
        });
    }

    private static boolean matches(DynamicObject o, QFilter[] filters, Map<String, DynamicObject> bind) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !test(f, p -> values(o, p, bind))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The filter and its nested filters, AND binding before OR (as the SQL it stands for). */
    private static boolean test(QFilter f, Function<String, List<Object>> valuesOf) {
        boolean any = false;
        boolean group = cond(f, valuesOf);
        for (QFilter.QFilterNest n : f.getNests(true)) {
            boolean v = test(n.getFilter(), valuesOf);
            if ("OR".equals(n.getOp())) {
                any |= group;
                group = v;
            } else {
                group &= v;
            }
        }
        return any || group;
    }

    private static boolean cond(QFilter f, Function<String, List<Object>> valuesOf) {
        List<Object> vals = f.getProperty().matches("-?\\d+(\\.\\d+)?")
                ? Collections.<Object>singletonList(new BigDecimal(f.getProperty())) : valuesOf.apply(f.getProperty());
        if (vals.isEmpty()) {
            vals = Collections.singletonList(null);
        }
        for (Object v : vals) {
            if (condOne(f.getCP(), v, f.getValue())) {
                return true;
            }
        }
        return false;
    }

    private static boolean condOne(String cp, Object v, Object fv) {
        switch (cp) {
            case "=":
                return eq(v, fv);
            case "!=":
            case "<>":
                return !eq(v, fv);
            case ">":
                return v != null && fv != null && cmp(v, fv) > 0;
            case ">=":
                return v != null && fv != null && cmp(v, fv) >= 0;
            case "<":
                return v != null && fv != null && cmp(v, fv) < 0;
            case "<=":
                return v != null && fv != null && cmp(v, fv) <= 0;
            case "in":
                return in(v, fv);
            case "not in":
                return !in(v, fv);
            case "like":
                return v != null && like(scalar(v).toString(), String.valueOf(fv));
            case "not like":
                return v == null || !like(scalar(v).toString(), String.valueOf(fv));
            case "is null":
                return v == null;
            case "is not null":
                return v != null;
            default:
                throw new IllegalArgumentException("compare operator not supported by the stand-in: " + cp);
        }
    }

    private static boolean in(Object v, Object list) {
        Iterable<?> items;
        if (list instanceof Iterable) {
            items = (Iterable<?>) list;
        } else if (list != null && list.getClass().isArray()) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(list); i++) {
                l.add(java.lang.reflect.Array.get(list, i));
            }
            items = l;
        } else {
            items = Collections.singletonList(list);
        }
        for (Iterator<?> it = items.iterator(); it.hasNext();) {
            if (eq(v, it.next())) {
                return true;
            }
        }
        return false;
    }

    private static boolean like(String s, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(s).matches();
    }

    /** Equal; a missing value equals the column defaults (null, "", 0, false). */
    private static boolean eq(Object a, Object b) {
        a = scalar(a);
        b = scalar(b);
        if (a == null || b == null) {
            return isDefault(a) && isDefault(b);
        }
        return cmp(a, b) == 0;
    }

    private static boolean isDefault(Object x) {
        BigDecimal n = num(x);
        return x == null || (x instanceof String && ((String) x).trim().isEmpty()) || (n != null && n.signum() == 0);
    }

    /** Strings as strings, numbers (and numeric strings, booleans) by value, dates by time. */
    private static int cmp(Object a, Object b) {
        a = scalar(a);
        b = scalar(b);
        if (a instanceof String && b instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        BigDecimal x = num(a);
        BigDecimal y = num(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        Date dx = date(a);
        Date dy = date(b);
        if (dx != null && dy != null) {
            return Long.compare(dx.getTime(), dy.getTime());
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object scalar(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString || v instanceof Character || v instanceof Enum) {
            return v.toString();
        }
        return v;
    }

    private static BigDecimal num(Object x) {
        if (x instanceof BigDecimal) {
            return (BigDecimal) x;
        }
        if (x instanceof Number) {
            return new BigDecimal(x.toString());
        }
        if (x instanceof Boolean) {
            return (Boolean) x ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (x instanceof String) {
            String s = ((String) x).trim();
            if (s.matches("-?\\d+(\\.\\d+)?")) {
                return new BigDecimal(s);
            }
            if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false")) {
                return s.equalsIgnoreCase("true") ? BigDecimal.ONE : BigDecimal.ZERO;
            }
        }
        return null;
    }

    private static Date date(Object x) {
        if (x instanceof Date) {
            return (Date) x;
        }
        if (x instanceof String) {
            try {
                return DateUtils.parseDate(((String) x).trim(), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd");
            } catch (java.text.ParseException e) {
                return null;
            }
        }
        return null;
    }
}
