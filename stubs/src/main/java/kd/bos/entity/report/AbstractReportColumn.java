// Stand-in for the Kingdee Cosmic platform (kd.bos): a column (or column group) of a report list.
package kd.bos.entity.report;

public abstract class AbstractReportColumn {
}
