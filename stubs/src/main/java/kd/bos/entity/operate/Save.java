// Stand-in for the Kingdee Cosmic platform (kd.bos): the save form operation of an entity.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Save extends FormOperate {
}
