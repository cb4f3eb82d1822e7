// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.form.control.events;

public interface UploadListener {
    default void upload(UploadEvent e) {
    }

    default void afterUpload(UploadEvent e) {
    }
}
