// Stand-in for the Kingdee Cosmic platform (kd.bos): a decimal field (precision/scale unknown here: 0).
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
    public DecimalProp(String name) {
        super(name);
    }

    public int getPrecision() {
        return 0;
    }

    public int getScale() {
        return 0;
    }
}
