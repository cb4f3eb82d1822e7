// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.FieldEdit;
import standin.FormView;

public class EntryGrid extends Control {
    public void addRowClickListener(RowClickEventListener listener) {
        addListener(FormView.ROW_CLICK, listener);
    }

    /** The editors of the entry's columns. */
    public List<FieldEdit> getFieldEdits() {
        FormView view = FormView.of(getView());
        List<FieldEdit> edits = new ArrayList<>();
        for (String field : view.getFormModel().entryFields(getKey())) {
            Control c = view.getControl(field);
            FieldEdit edit;
            if (c instanceof FieldEdit) {
                edit = (FieldEdit) c;
            } else {
                edit = new FieldEdit();
                edit.setKey(field);
                edit.setView(view);
            }
            edits.add(edit);
        }
        return edits;
    }

    /** The selected row indexes (empty when none is selected). */
    public int[] getSelectRows() {
        return FormView.of(getView()).selectedEntryRows(getKey());
    }
}
