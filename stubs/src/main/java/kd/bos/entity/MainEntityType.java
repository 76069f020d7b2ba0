// Stand-in for the Kingdee Cosmic platform (kd.bos): the type of a main entity (bill/basedata) with its entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends EntityType {
    private final LocaleString displayName;

    public MainEntityType(String name, LocaleString displayName) {
        super(name);
        this.displayName = displayName;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    /** The store keeps an entity's data under its number. */
    public String getAlias() {
        return getName();
    }

    /** This entity and all its entries (nested ones too), by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        collect(this, all);
        return all;
    }

    private static void collect(DynamicObjectType t, Map<String, EntityType> all) {
        all.put(t.getName(), (EntityType) t);
        for (DynamicObjectType e : t.getEntryTypes().values()) {
            collect(e, all);
        }
    }

    /** The fields of this entity and its entries by name (a new map). */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        for (EntityType t : getAllEntities().values()) {
            for (Map.Entry<String, IDataEntityProperty> e : t.getFields().entrySet()) {
                all.putIfAbsent(e.getKey(), e.getValue());
            }
        }
        return all;
    }

    /** A property of this entity or of one of its entries (also "entry.field"). */
    public IDataEntityProperty findProperty(String name) {
        int dot = name.indexOf('.');
        if (dot > 0) {
            EntityType t = getAllEntities().get(name.substring(0, dot));
            return t == null ? null : t.getProperty(name.substring(dot + 1));
        }
        for (EntityType t : getAllEntities().values()) {
            if (t.getProperty(name) != null) {
                return t.getProperty(name);
            }
        }
        return null;
    }
}
