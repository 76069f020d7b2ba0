// Stand-in for the Kingdee Cosmic platform (kd.bos): the filters of a list (list part or tree part).
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    private QFilter filter;
    private final List<QFilter> qFilters = new ArrayList<>();

    public QFilter getFilter() { return filter; }
    public void setFilter(QFilter filter) { this.filter = filter; }
    public List<QFilter> getQFilters() { return qFilters; }
}
