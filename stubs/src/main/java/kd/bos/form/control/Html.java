// Stand-in for the host (kd.bos): an HTML control; the content set reaches the page (is printed) when the view updates the control.
package kd.bos.form.control;

import kd.bos.host.Host;

public class Html extends Control {
	private String content;

	public void setConent(String content) {
		this.content = content;
	}

	/** Shows the content set, as the view's updateView of this control does. */
	public void show() {
		Host.print("html " + getKey() + ": " + content);
	}
}
