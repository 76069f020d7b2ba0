// Stand-in for the Kingdee Cosmic platform (kd.bos): an entry grid; its focused/selected row is the model's current row of the entry named by the control key.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;

public class EntryGrid extends Control {
    protected final List<SelectRowsEventListener> selectRowsListeners = new ArrayList<>();

    /**
     * Reports at most the current row; platform grids can select several rows.
     */
    public int[] getSelectRows() {
        int row = view == null ? -1 : view.getModel().getEntryCurrentRowIndex(key);
        return row < 0 ? new int[0] : new int[]{row};
    }

    public EntryState getEntryState() {
        EntryState state = new EntryState();
        int[] rows = getSelectRows();
        state.setSelectedRows(rows);
        state.setFocusRow(rows.length == 0 ? -1 : rows[0]);
        return state;
    }

    public void addSelectRowsListener(SelectRowsEventListener listener) { selectRowsListeners.add(listener); }

    public void selectRowsChanged(List<Integer> newRows, List<Integer> oldRows) {
        SelectRowsEvent evt = new SelectRowsEvent(this, newRows, oldRows);
        for (SelectRowsEventListener l : new ArrayList<>(selectRowsListeners)) {
            l.selectRowsChange(evt);
        }
    }
}
