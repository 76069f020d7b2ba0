// Stand-in for the Kingdee Cosmic platform (kd.bos): a field of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty implements ISimpleProperty {
    public FieldProp(String name) {
        super(name);
    }

    public boolean isMustInput() {
        return false;
    }
}
