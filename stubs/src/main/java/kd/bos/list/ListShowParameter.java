// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private boolean multiSelect;
    private boolean hasRight;
    private boolean showApproved;
    private boolean showUsed;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();

    public boolean isMultiSelect() { return multiSelect; }
    public void setMultiSelect(boolean multiSelect) { this.multiSelect = multiSelect; }
    public void setHasRight(boolean hasRight) { this.hasRight = hasRight; }
    public void setShowApproved(boolean showApproved) { this.showApproved = showApproved; }
    public void setShowUsed(boolean showUsed) { this.showUsed = showUsed; }
    public ListFilterParameter getListFilterParameter() { return listFilterParameter; }
    public void setListFilterParameter(ListFilterParameter p) { this.listFilterParameter = p; }
}
