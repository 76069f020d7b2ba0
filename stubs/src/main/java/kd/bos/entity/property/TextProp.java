// Stand-in for the Kingdee Cosmic platform (kd.bos): a text field (no length limit is known here: 0).
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    public TextProp(String name) {
        super(name);
    }

    public int getMaxLenth() {
        return 0;
    }
}
