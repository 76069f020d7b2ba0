// Stand-in for the Kingdee Cosmic platform (kd.bos): the type of a DynamicObject. Open: a property comes into being when first set.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, DynamicObjectType> entryTypes = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    /** Stand-in: the property for a value being set; created (or a generic one made specific) from the value. */
    public synchronized DynamicProperty registerProperty(String name, Object value) {
        DynamicProperty existing = getProperty(name);
        if (existing != null && (value == null || !upgradable(existing))) {
            return existing;
        }
        DynamicProperty p = newProperty(name, value);
        if (existing != null && existing.getClass() == p.getClass()) {
            return existing;
        }
        putProperty(p);
        return p;
    }

    /** Stand-in: adds or replaces (by name) a property of this type. */
    public synchronized void putProperty(DynamicProperty p) {
        p.setParent(this);
        for (int i = 0; i < properties.size(); i++) {
            if (properties.get(i).getName().equals(p.getName())) {
                properties.set(i, p);
                return;
            }
        }
        properties.add(p);
    }

    /** Stand-in: the row type of the entry (collection property) of this name, created when first asked for. */
    public synchronized DynamicObjectType getEntryType(String entryName) {
        DynamicObjectType t = entryTypes.get(entryName);
        if (t == null) {
            t = newEntryType(entryName);
            entryTypes.put(entryName, t);
            IDataEntityProperty p = getProperty(entryName);
            if (p == null || upgradable((DynamicProperty) p)) {
                putProperty(newEntryProperty(entryName));
            }
        }
        return t;
    }

    /** Stand-in: the entry row types directly under this type. */
    public Map<String, DynamicObjectType> getEntryTypes() {
        return entryTypes;
    }

    protected DynamicProperty newProperty(String name, Object value) {
        return new DynamicProperty(name);
    }

    protected DynamicProperty newEntryProperty(String name) {
        return new DynamicProperty(name);
    }

    protected DynamicObjectType newEntryType(String name) {
        return new DynamicObjectType(name);
    }

    protected boolean upgradable(DynamicProperty p) {
        return false;
    }

    @Override
    public String toString() {
        return name;
    }
}
