// Stand-in for the Kingdee Cosmic platform (kd.bos): one filter field of a report query (name, value, compare type).
package kd.bos.entity.report;

public class FilterItemInfo {
    private final String propName;
    private Object value;
    private final String compareType;

    public FilterItemInfo(String propName, Object value, String compareType) {
        this.propName = propName;
        this.value = value;
        this.compareType = compareType;
    }

    public String getPropName() { return propName; }
    public Object getValue() { return value; }
    public void setValue(Object value) { this.value = value; }
    public String getCompareType() { return compareType; }
}
