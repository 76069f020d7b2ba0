// Stand-in for the Kingdee Cosmic platform (kd.bos): a report list column (field key, hidden or not).
package kd.bos.entity.report;

public class ReportColumn extends AbstractReportColumn {
    private final String fieldKey;
    private boolean hide;

    public ReportColumn(String fieldKey) { this.fieldKey = fieldKey; }

    public String getFieldKey() { return fieldKey; }
    public boolean isHide() { return hide; }
    public void setHide(boolean hide) { this.hide = hide; }
}
