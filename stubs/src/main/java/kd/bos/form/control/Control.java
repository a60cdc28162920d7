// Stand-in for the host (kd.bos): a control of a form, found by its key.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;

public class Control {
	private String key;
	private IFormView view;
	private final List<Object> listeners = new ArrayList<>();

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public IFormView getView() {
		return view;
	}

	public void setView(IFormView view) {
		this.view = view;
	}

	/** The listeners added to this control, which the host calls for its events. */
	public List<Object> getListeners() {
		return listeners;
	}
}
