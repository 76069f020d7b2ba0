// Stand-in for the Kingdee Cosmic platform (kd.bos): a combo field with its items (from app metadata combo.<field>=).
package kd.bos.entity.property;

import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
    private final List<ValueMapItem> items;

    public ComboProp(String name, List<ValueMapItem> items) {
        super(name);
        this.items = items;
    }

    public List<ValueMapItem> getComboItems() {
        return items;
    }
}
