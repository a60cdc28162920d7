// Stand-in for the host (kd.bos): an attachment panel: the files uploaded to it, kept with the record when it is saved.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.host.Host;
import kd.bos.servicehelper.AttachmentServiceHelper;

public class AttachmentPanel extends Control {
	private List<Map<String, Object>> data;

	public void addUploadListener(UploadListener l) {
		getListeners().add(l);
	}

	/** The files of the panel: {url, name}; at first those kept with the record. */
	public List<Map<String, Object>> getAttachmentData() {
		if (data == null) {
			Object pk = getView().getModel() == null ? null : getView().getModel().getDataEntity().getPkValue();
			data = new ArrayList<>(AttachmentServiceHelper.getAttachments(getView().getFormShowParameter().getFormId(), pk, getKey()));
		}
		return data;
	}

	/** The user uploads a file (a temp-file url or a local path); the upload listeners hear it. */
	public void upload(String url) {
		Map<String, Object> file = new LinkedHashMap<>();
		file.put("url", url);
		file.put("name", url.substring(url.replace('\\', '/').lastIndexOf('/') + 1));
		getAttachmentData().add(file);
		Host.print("upload " + getKey() + ": " + file.get("name"));
		for (Object l : new ArrayList<>(getListeners())) {
			((UploadListener) l).afterUpload(new UploadEvent(this, new Object[] { file }));
		}
	}
}
