// Stand-in for the host (kd.bos): a rich-text editor; the text set is printed.
package kd.bos.form.control;

import kd.bos.host.Host;

public class RichTextEditor extends Control {
	public void setText(String text) {
		Host.print("text " + getKey() + ": " + text);
	}
}
