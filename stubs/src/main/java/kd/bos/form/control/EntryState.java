// Stand-in for the Kingdee Cosmic platform (kd.bos): the focus and selection of an entry grid or report list.
package kd.bos.form.control;

public class EntryState {
    private int focusRow = -1;
    private int[] selectedRows = new int[0];

    public int getFocusRow() { return focusRow; }
    public void setFocusRow(int focusRow) { this.focusRow = focusRow; }
    public int[] getSelectedRows() { return selectedRows; }
    public void setSelectedRows(int... rows) { this.selectedRows = rows == null ? new int[0] : rows; }
}
