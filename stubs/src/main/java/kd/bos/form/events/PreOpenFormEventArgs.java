// Stand-in for the host (kd.bos): fired before a form opens.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

public class PreOpenFormEventArgs extends EventObject {
	private static final long serialVersionUID = 1L;
	private boolean cancel;

	public PreOpenFormEventArgs(FormShowParameter source) {
		super(source);
	}

	public FormShowParameter getFormShowParameter() {
		return (FormShowParameter) getSource();
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
