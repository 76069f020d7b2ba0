// Stand-in for the Kingdee Cosmic platform (kd.bos): the per-language rows of a multi-language field.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class LocaleDynamicObjectCollection extends DynamicObjectCollection {
    public LocaleDynamicObjectCollection(DynamicObjectType type, Object parent) {
        super(type, parent);
    }
}
