// Stand-in for the Kingdee Cosmic platform (kd.bos): base of report form plug-ins (query hooks).
package kd.bos.report.plugin;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.events.CreateColumnEvent;

public class AbstractReportFormPlugin extends AbstractFormPlugin {
    public boolean verifyQuery(ReportQueryParam queryParam) { return true; }
    public void beforeQuery(ReportQueryParam queryParam) {}
    public void afterCreateColumn(CreateColumnEvent event) {}
}
