// Stand-in for the Kingdee Cosmic platform (kd.bos): listener of entry row selection changes.
package kd.bos.form.control.events;

public interface SelectRowsEventListener {
    void selectRowsChange(SelectRowsEvent evt);
}
