// Stand-in for the Kingdee Cosmic platform (kd.bos): a report list's columns were made; plug-ins may hide or change them.
package kd.bos.report.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;

public class CreateColumnEvent extends EventObject {
    private final List<AbstractReportColumn> columns;

    public CreateColumnEvent(Object source, List<AbstractReportColumn> columns) {
        super(source);
        this.columns = columns;
    }

    public List<AbstractReportColumn> getColumns() { return columns; }
}
