// Stand-in for the Kingdee Cosmic platform (kd.bos): the rows of an entry (or a query result), a list of DynamicObject.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private DynamicObjectType type;

    public DynamicObjectCollection() {
        this(null, null);
    }

    /** The parent object is not tracked by the stand-in. */
    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        if (type == null) {
            type = new DynamicObjectType("");
        }
        return type;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(getDynamicObjectType());
        add(row);
        if (getDynamicObjectType().getProperty("seq") != null) {
            row.set("seq", size());
        }
        return row;
    }
}
