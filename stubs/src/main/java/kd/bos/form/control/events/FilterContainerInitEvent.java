// Stand-in for the Kingdee Cosmic platform (kd.bos): the filter container of a list is being set up (common and scheme filter columns).
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitEvent extends EventObject {
    private final List<FilterColumn> commonFilterColumns;
    private final List<FilterColumn> schemeFilterColumns;

    public FilterContainerInitEvent(Object source, List<FilterColumn> common, List<FilterColumn> scheme) {
        super(source);
        this.commonFilterColumns = common == null ? new ArrayList<>() : common;
        this.schemeFilterColumns = scheme == null ? new ArrayList<>() : scheme;
    }

    public List<FilterColumn> getCommonFilterColumns() { return commonFilterColumns; }
    public List<FilterColumn> getSchemeFilterColumns() { return schemeFilterColumns; }
}
