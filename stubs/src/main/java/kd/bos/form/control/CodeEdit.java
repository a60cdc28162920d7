// Stand-in for the host (kd.bos): a code editor field; its text is what the user typed (runner action `type KEY TEXT`).
package kd.bos.form.control;

public class CodeEdit extends Control {
	private String text;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
