// Stand-in for the Kingdee Cosmic platform (kd.bos): listener called before a base-data lookup list opens.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
