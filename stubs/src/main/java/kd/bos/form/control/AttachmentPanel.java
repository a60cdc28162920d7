// Stand-in for the host (kd.bos): an attachment panel; upload (runner action `upload KEY FILE`) gives the file to its upload listeners.
package kd.bos.form.control;

import java.util.Map;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
	public void addUploadListener(UploadListener l) {
		getListeners().add(l);
	}

	/** The user uploads a file, given by its url or local path. */
	public void upload(String url) {
		UploadEvent e = new UploadEvent(this, new Object[] { Map.of("url", url) });
		for (Object l : getListeners()) {
			if (l instanceof UploadListener) {
				((UploadListener) l).afterUpload(e);
			}
		}
	}
}
