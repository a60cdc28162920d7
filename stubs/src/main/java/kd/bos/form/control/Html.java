// Stand-in for the host (kd.bos): an HTML control; the content set is printed.
package kd.bos.form.control;

import kd.bos.host.Host;

public class Html extends Control {
	public void setConent(String content) {
		Host.print("html " + getKey() + ": " + content);
	}
}
