// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.list;

import kd.bos.form.control.Control;
import standin.FormView;

public class BillList extends Control {
    public void clearSelection() {
        FormView.of(getView()).getSelectedRows().clear();
        append("actions", "clearSelection");
    }

    public void refresh() {
        append("actions", "refresh");
    }
}
