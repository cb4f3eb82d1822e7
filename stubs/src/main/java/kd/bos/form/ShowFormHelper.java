// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    private ShowFormHelper() {
    }

    /** A list (F7) form over the entity {@code billFormId}. */
    public static ListShowParameter createShowListForm(String billFormId, boolean multiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId(billFormId);
        p.setMultiSelect(multiSelect);
        return p;
    }
}
