// Stand-in for the Kingdee Cosmic platform (kd.bos): listener of control clicks.
package kd.bos.form.control.events;

public interface ClickListener {
}
