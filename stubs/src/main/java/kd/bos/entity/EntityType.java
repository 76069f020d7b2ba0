// Stand-in for the Kingdee Cosmic platform (kd.bos): an entity (header or entry) type; property kinds follow the values set.
package kd.bos.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.TextProp;

public class EntityType extends DynamicObjectType {
    public EntityType(String name) {
        super(name);
        putProperty(new FieldProp("id"));
    }

    public ISimpleProperty getPrimaryKey() {
        return (ISimpleProperty) getProperty("id");
    }

    /** The fields (not the primary key, not entries) by name. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (!(p instanceof EntryProp) && !"id".equals(p.getName())) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }

    @Override
    protected DynamicProperty newProperty(String name, Object value) {
        if (value instanceof DynamicObject) {
            return new BasedataProp(name, ((DynamicObject) value).getDataEntityType().getName());
        }
        if (value instanceof BigDecimal) {
            return new DecimalProp(name);
        }
        if (value instanceof Date) {
            return new DateTimeProp(name);
        }
        if (value instanceof String) {
            return new TextProp(name);
        }
        return new FieldProp(name);
    }

    @Override
    protected DynamicProperty newEntryProperty(String name) {
        return new EntryProp(name);
    }

    @Override
    protected DynamicObjectType newEntryType(String name) {
        EntityType t = new EntityType(name);
        t.putProperty(new FieldProp("seq"));
        return t;
    }

    @Override
    protected boolean upgradable(DynamicProperty p) {
        return p.getClass() == FieldProp.class && !"id".equals(p.getName());
    }
}
