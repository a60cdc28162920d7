// Stand-in for the host (kd.bos): fired when a form looks up a control its layout does not declare.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.control.Control;

public class OnGetControlArgs extends EventObject {
	private static final long serialVersionUID = 1L;
	private final String key;
	private Control control;

	public OnGetControlArgs(Object source, String key) {
		super(source);
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public Control getControl() {
		return control;
	}

	public void setControl(Control control) {
		this.control = control;
	}
}
