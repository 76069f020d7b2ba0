// Stand-in for the Kingdee Cosmic platform (kd.bos): an item-class (base data of a chosen type) field editor.
package kd.bos.form.field;

public class ItemClassEdit extends BasedataEdit {
}
