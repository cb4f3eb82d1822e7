// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.form.control;

import kd.bos.form.control.events.UploadListener;
import standin.FormView;

public class Button extends Control {
    public void addUploadListener(UploadListener listener) {
        addListener(FormView.UPLOAD, listener);
    }
}
