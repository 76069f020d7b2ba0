// Stand-in for the Kingdee Cosmic platform (kd.bos): base of report data plug-ins (the query that gives a report's rows).
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {
    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj);
}
