// Stand-in for the Kingdee Cosmic platform (kd.bos): the button a person pressed in a confirmation box (OK answers Yes).
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel;

    public int getValue() { return ordinal(); }
}
