// Stand-in for the Kingdee Cosmic platform (kd.bos): a form operation of type "do nothing" on an entity (the plug-ins do the work).
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
}
