// Stand-in for the Kingdee Cosmic platform (kd.bos): an entry (collection of rows) of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {
    public EntryProp(String name) {
        super(name);
    }
}
