// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean multiSelect;
    private boolean hasRight;
    private boolean showApproved;
    private boolean showUsed;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();

    public String getBillFormId() { return billFormId; }
    public void setBillFormId(String billFormId) { this.billFormId = billFormId; }
    public boolean isMultiSelect() { return multiSelect; }
    public void setMultiSelect(boolean multiSelect) { this.multiSelect = multiSelect; }
    public boolean isHasRight() { return hasRight; }
    public void setHasRight(boolean hasRight) { this.hasRight = hasRight; }
    public boolean isShowApproved() { return showApproved; }
    public void setShowApproved(boolean showApproved) { this.showApproved = showApproved; }
    public boolean isShowUsed() { return showUsed; }
    public void setShowUsed(boolean showUsed) { this.showUsed = showUsed; }
    public ListFilterParameter getListFilterParameter() { return listFilterParameter; }
    public void setListFilterParameter(ListFilterParameter p) { this.listFilterParameter = p; }
}
