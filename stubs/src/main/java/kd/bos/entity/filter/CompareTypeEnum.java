// Stand-in for the Kingdee Cosmic platform (kd.bos): compare types of filter rows (id as written in saved filter conditions).
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    EQUAL("67");

    private final String id;

    CompareTypeEnum(String id) { this.id = id; }

    public String getId() { return id; }
}
