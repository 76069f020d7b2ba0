// Stand-in for the Kingdee Cosmic platform (kd.bos): the data model of a view, over one DynamicObject with entry rows.
// Entries and the fields of header and entries follow the data entity's type (built by EntityMetadataCache from app
// metadata and grown by the values set); fields=a,entry.b,entry.sub.c in the form's metadata declares fields (and which
// entry they belong to) before any value is set. Setting a value fires propertyChanged on the view's plug-ins.
package kd.bos.form.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DataModel implements IDataModel {
    private final FormView view;
    private DynamicObject dataEntity;
    private final Map<String, String> declaredEntry = new HashMap<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private boolean dataChanged;

    DataModel(FormView view, DynamicObject dataEntity) {
        this.view = view;
        setDataEntity(dataEntity);
    }

    void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRows.clear();
        dataChanged = false;
        for (String f : view.metaList("fields")) {
            String[] parts = f.split("\\.");
            DynamicObjectType t = dataEntity.getDataEntityType();
            for (int i = 0; i < parts.length - 1; i++) {
                t = t.getEntryType(parts[i]);
            }
            String field = parts[parts.length - 1];
            if (t.getProperty(field) == null) {
                t.registerProperty(field, null);
            }
            if (parts.length > 1) {
                declaredEntry.put(field, parts[parts.length - 2]);
            }
        }
    }

    /** A header field's value in new data, without change events. */
    void setDefault(String key, String text) {
        Object v = "true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text) ? (Object) Boolean.valueOf(text) : text;
        dataEntity.set(key, convert(key, v));
    }

    public boolean isDataChanged() { return dataChanged; }

    @Override public DynamicObject getDataEntity() { return dataEntity; }
    @Override public void setDataChanged(boolean changed) { this.dataChanged = changed; }
    @Override public MainEntityType getDataEntityType() { return EntityMetadataCache.getDataEntityType(view.getEntityId()); }

    /** The row type of an entry (searched through nested entries), null if the data entity has no such entry. */
    private DynamicObjectType entryType(DynamicObjectType t, String entry) {
        for (Map.Entry<String, DynamicObjectType> e : t.getEntryTypes().entrySet()) {
            DynamicObjectType found = e.getKey().equals(entry) ? e.getValue() : entryType(e.getValue(), entry);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private String parentOf(DynamicObjectType t, String parent, String entry) {
        for (Map.Entry<String, DynamicObjectType> e : t.getEntryTypes().entrySet()) {
            String found = e.getKey().equals(entry) ? parent : parentOf(e.getValue(), e.getKey(), entry);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private String entryHaving(DynamicObjectType t, String key) {
        for (Map.Entry<String, DynamicObjectType> e : t.getEntryTypes().entrySet()) {
            if (e.getValue().getProperty(key) != null) {
                return e.getKey();
            }
        }
        for (DynamicObjectType sub : t.getEntryTypes().values()) {
            String found = entryHaving(sub, key);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    boolean isEntry(String key) { return entryType(dataEntity.getDataEntityType(), key) != null; }

    /** The entry a field belongs to, null for a header field. */
    String entryOf(String key) {
        String e = declaredEntry.get(key);
        if (e != null || dataEntity.getDataEntityType().getProperty(key) != null) {
            return e;
        }
        return entryHaving(dataEntity.getDataEntityType(), key);
    }

    private DynamicObjectType ownerType(String key) {
        String e = entryOf(key);
        return e == null ? dataEntity.getDataEntityType() : entryType(dataEntity.getDataEntityType(), e);
    }

    private DynamicObjectCollection collection(String entry) {
        String parent = parentOf(dataEntity.getDataEntityType(), null, entry);
        if (parent == null) {
            return dataEntity.getDynamicObjectCollection(entry);
        }
        DynamicObject row = currentRow(parent);
        return row == null ? null : row.getDynamicObjectCollection(entry);
    }

    private DynamicObject currentRow(String entry) {
        int i = getEntryCurrentRowIndex(entry);
        return i < 0 ? null : collection(entry).get(i);
    }

    private DynamicObject target(String entry, int rowIndex) {
        if (entry == null) {
            return dataEntity;
        }
        int i = rowIndex < 0 ? getEntryCurrentRowIndex(entry) : rowIndex;
        DynamicObjectCollection rows = collection(entry);
        return rows == null || i < 0 || i >= rows.size() ? null : rows.get(i);
    }

    private static Object read(DynamicObject obj, String key) { return obj == null ? null : obj.get(key); }

    /** The base entity of a base-data field, null for other fields. */
    String baseEntityOf(String key) {
        DynamicObjectType t = ownerType(key);
        IDataEntityProperty p = t == null ? null : t.getProperty(key);
        return p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : null;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        DynamicObjectType t = ownerType(key);
        return t == null ? null : t.getProperty(key);
    }

    @Override public Object getValue(String key) { return read(target(entryOf(key), -1), key); }
    @Override public Object getValue(String key, int rowIndex) { return read(target(entryOf(key), rowIndex), key); }
    @Override public void setValue(String key, Object value) { setValue(key, value, -1); }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        String e = entryOf(key);
        int row = e == null ? -1 : rowIndex < 0 ? getEntryCurrentRowIndex(e) : rowIndex;
        DynamicObject target = target(e, row);
        if (target == null) {
            throw new IndexOutOfBoundsException("no row " + row + " in entry " + e + " for field " + key);
        }
        Object oldValue = read(target, key);
        target.set(key, convert(key, value));
        Object newValue = read(target, key);
        if (!same(oldValue, newValue)) {
            dataChanged = true;
            view.firePropertyChanged(key, row, oldValue, newValue);
        }
    }

    /** Several values (multi-select base data) are kept as a list; a base-data field set by id holds the loaded object
     *  (nothing when no such object exists, or for 0 / ""). */
    private Object convert(String key, Object value) {
        // An array is kept as a plain list here, while the platform holds a multi-select base-data
        // value as a DynamicObjectCollection of rows.
        if (value instanceof Object[]) {
            return new ArrayList<>(Arrays.asList((Object[]) value));
        }
        String base = baseEntityOf(key);
        if (value == null || value instanceof DynamicObject || base == null) {
            return value;
        }
        String s = value.toString().trim();
        if (s.isEmpty() || "0".equals(s)) {
            return null;
        }
        Object pk = value instanceof String && s.matches("-?\\d+") ? Long.valueOf(s) : value;
        try {
            return BusinessDataServiceHelper.loadSingle(pk, base);
        } catch (RuntimeException notFound) {
            return null;
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            Object pa = ((DynamicObject) a).getPkValue();
            return a == b || pa != null && pa.equals(((DynamicObject) b).getPkValue());
        }
        return Objects.equals(a, b);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        DynamicObjectCollection rows = collection(entryKey);
        return rows != null ? rows : new DynamicObjectCollection();
    }

    @Override
    public DynamicObject[] getEntryEntity(String entryKey, int fromRow, int toRow) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        List<DynamicObject> out = new ArrayList<>();
        for (int i = Math.max(0, fromRow); i < Math.min(toRow, rows.size()); i++) {
            out.add(rows.get(i));
        }
        return out.toArray(new DynamicObject[0]);
    }

    @Override public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) { return getEntryEntity(entryKey).get(rowIndex); }
    @Override public int getEntryRowCount(String entryKey) { return getEntryEntity(entryKey).size(); }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = collection(entryKey);
        if (rows == null) {
            throw new IllegalStateException("no current row of the parent of entry " + entryKey);
        }
        rows.addNew();
        // a new row's primary key is 0 until it is saved, as on the platform
        rows.get(rows.size() - 1).set("id", 0L);
        dataChanged = true;
        return rows.size() - 1;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection rows = collection(entryKey);
        if (rows != null) {
            rows.clear();
        }
        currentRows.remove(entryKey);
        dataChanged = true;
    }

    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = collection(entryKey);
        if (rows != null && rowIndex >= 0 && rowIndex < rows.size()) {
            rows.remove(rowIndex);
            dataChanged = true;
        }
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        DynamicObjectCollection rows = collection(entryKey);
        int size = rows == null ? 0 : rows.size();
        Integer i = currentRows.get(entryKey);
        return i != null && i >= 0 && i < size ? i : size > 0 ? 0 : -1;
    }

    @Override public void setEntryCurrentRowIndex(String entryKey, int rowIndex) { currentRows.put(entryKey, rowIndex); }
}
