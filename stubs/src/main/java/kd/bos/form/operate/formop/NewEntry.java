// Stand-in for the Kingdee Cosmic platform (kd.bos): the form operation that adds an entry row.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class NewEntry extends FormOperate {
}
