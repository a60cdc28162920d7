// Stand-in for the host (kd.bos): the size of a form shown in a dialog.
package kd.bos.form;

public class StyleCss {
	private String width;
	private String height;

	public void setWidth(String width) {
		this.width = width;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	@Override
	public String toString() {
		return width + "x" + height;
	}
}
