// Stand-in for the Kingdee Cosmic platform (kd.bos): the parameters a list (or lookup list) is shown with.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean lookUp;
    private boolean multiSelect = true;
    private Long useOrgId;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private final ListFilterParameter treeFilterParameter = new ListFilterParameter();

    public String getBillFormId() { return billFormId; }
    public void setBillFormId(String billFormId) { this.billFormId = billFormId; }
    public boolean isLookUp() { return lookUp; }
    public void setLookUp(boolean lookUp) { this.lookUp = lookUp; }
    public boolean isMultiSelect() { return multiSelect; }
    public void setMultiSelect(boolean multiSelect) { this.multiSelect = multiSelect; }
    public Long getUseOrgId() { return useOrgId; }
    public void setUseOrgId(long useOrgId) { this.useOrgId = useOrgId; }
    public ListFilterParameter getListFilterParameter() { return listFilterParameter; }
    public ListFilterParameter getTreeFilterParameter() { return treeFilterParameter; }
}
