// Stand-in for the Kingdee Cosmic platform (kd.bos): a column of a list's filter container (field and default values).
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilterColumn {
    private final String fieldName;
    private String defaultValue;
    private List<Object> defaultValues = new ArrayList<>();

    public FilterColumn(String fieldName) { this.fieldName = fieldName; }

    public String getFieldName() { return fieldName; }
    public String getDefaultValue() { return defaultValue; }
    public void setDefaultValue(String defaultValue) { this.defaultValue = defaultValue; }
    public List<Object> getDefaultValues() { return defaultValues; }
    public void setDefaultValues(Object... values) { this.defaultValues = new ArrayList<>(Arrays.asList(values)); }
}
