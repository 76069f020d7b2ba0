// Stand-in for the Kingdee Cosmic platform (kd.bos): the form operation that deletes an entry row.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class DeleteEntry extends FormOperate {
}
