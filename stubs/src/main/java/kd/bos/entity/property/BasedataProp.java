// Stand-in for the Kingdee Cosmic platform (kd.bos): a basedata field (holds an object of, or an id into, the base entity).
package kd.bos.entity.property;

public class BasedataProp extends FieldProp {
    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public String getDisplayProp() {
        return null;
    }

    public FieldProp getRefIdProp() {
        FieldProp p = new FieldProp(getName() + "_id");
        p.setParent(getParent());
        return p;
    }
}
