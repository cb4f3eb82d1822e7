// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.form.field;

import kd.bos.form.field.events.BeforeF7SelectListener;
import standin.FormView;

public class BasedataEdit extends FieldEdit {
    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        addListener(FormView.F7, listener);
    }
}
