// Stand-in for the Kingdee Cosmic platform (kd.bos): the values a list's side controls (e.g. a tree) filter by, per field.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters {
    private final Map<String, List<Object>> filters = new LinkedHashMap<>();

    public List<Object> getFilter(String fieldName) { return filters.get(fieldName); }

    public void addFilter(String fieldName, Object value) {
        filters.computeIfAbsent(fieldName, k -> new ArrayList<>()).add(value);
    }
}
