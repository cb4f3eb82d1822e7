// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.UploadListener;
import standin.FormView;

public class AttachmentPanel extends Control {
    public void addMarkListener(AttachmentMarkListener listener) {
        addListener(FormView.MARK, listener);
    }

    public void addUploadListener(UploadListener listener) {
        addListener(FormView.UPLOAD, listener);
    }

    /** The files uploaded into the panel, one map per file ("url", "name", "uid"). */
    public List<Map<String, Object>> getAttachmentData() {
        return FormView.of(getView()).attachments(getKey());
    }
}
