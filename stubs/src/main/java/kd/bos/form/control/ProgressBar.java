// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.form.control;

import kd.bos.form.control.events.ProgresssListener;
import standin.FormView;

/** Once started, the client polls it; each poll is an {@code onProgress} event (replayed by the host). */
public class ProgressBar extends Control {
    public void addProgressListener(ProgresssListener listener) {
        addListener(FormView.PROGRESS, listener);
    }

    public void start() {
        put("started", Boolean.TRUE);
    }
}
