// Stand-in for the Kingdee Cosmic platform (kd.bos): a multi-select base-data field editor.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
