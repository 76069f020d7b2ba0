// Stand-in for the Kingdee Cosmic platform (kd.bos): an organisation field editor.
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {
}
