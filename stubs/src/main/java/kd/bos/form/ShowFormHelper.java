// Stand-in for the Kingdee Cosmic platform (kd.bos): builds the show parameter of a list (lookUp = pick rows and return them).
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String billFormId, boolean isLookUp) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId(billFormId);
        p.setLookUp(isLookUp);
        return p;
    }
}
