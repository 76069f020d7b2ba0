// Stand-in for the Kingdee Cosmic platform (kd.bos): a report list: its columns, its rows (from the report's query), selection and hyperlink listeners.
// Row indexes (selection, hyperlink, getRowData) start at 1, as the callers imply (a selected row 0 is read as none).
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.IReportListModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryState;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.host.FormHost;

public class ReportList extends Control implements IReportListModel {
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private final EntryState entryState = new EntryState();
    private List<AbstractReportColumn> columns = new ArrayList<>();
    private List<DynamicObject> rows = new ArrayList<>();

    public void addHyperClickListener(HyperLinkClickListener listener) { hyperLinkListeners.add(listener); }
    public List<HyperLinkClickListener> getHyperLinkListeners() { return hyperLinkListeners; }
    public EntryState getEntryState() { return entryState; }
    public IReportListModel getReportModel() { return this; }
    public DynamicObject getRowData(int rowIndex) { return rows.get(rowIndex - 1); }
    public int getRowCount() { return rows.size(); }
    public List<AbstractReportColumn> getColumns() { return columns; }

    public void setData(List<AbstractReportColumn> columns, List<DynamicObject> rows) {
        this.columns = columns;
        this.rows = rows;
    }

    public void refresh() { FormHost.queryReport(view); }
}
