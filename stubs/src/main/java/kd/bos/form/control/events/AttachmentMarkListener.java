// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.form.control.events;

/** Marks a listener of attachment-panel changes; the project overrides none of its events. */
public interface AttachmentMarkListener {
}
