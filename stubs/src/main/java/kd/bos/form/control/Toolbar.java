// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadListener;
import standin.FormView;

public class Toolbar extends Control {
    /** Adds items (as built by {@code BarItemAp.createControl()}) to the toolbar. */
    public void addControls(List<Map<String, Object>> items) {
        for (Map<String, Object> item : items) {
            append("items", item);
        }
    }

    public void addUploadListener(UploadListener listener) {
        addListener(FormView.UPLOAD, listener);
    }
}
