// Stand-in for the host (kd.bos): a label; the text set is printed.
package kd.bos.form.control;

import kd.bos.host.Host;

public class Label extends Control {
	public void setText(String text) {
		Host.print("text " + getKey() + ": " + text);
	}
}
