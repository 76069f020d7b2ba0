// Stand-in for the Kingdee Cosmic platform (kd.bos): the parameter of a report query.
package kd.bos.entity.report;

public class ReportQueryParam {
    private final FilterInfo filter = new FilterInfo();

    public FilterInfo getFilter() { return filter; }
}
