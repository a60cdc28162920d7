// Stand-in for the host (kd.bos): hears files uploaded to or removed from an attachment panel.
package kd.bos.form.control.events;

public interface UploadListener {
	default void afterUpload(UploadEvent evt) {
	}

	default void afterRemove(UploadEvent evt) {
	}
}
