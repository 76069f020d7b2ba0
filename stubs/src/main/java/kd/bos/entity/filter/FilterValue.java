// Stand-in for the Kingdee Cosmic platform (kd.bos): one value of a filter row (id and display value).
package kd.bos.entity.filter;

public class FilterValue {
    private String id;
    private Object value;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public Object getValue() { return value; }
    public void setValue(Object value) { this.value = value; }
}
