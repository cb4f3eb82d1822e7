// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent e);
}
