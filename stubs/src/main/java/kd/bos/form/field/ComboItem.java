// Stand-in for the host (kd.bos): an item of a combo field.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {
	private String caption;
	private String value;

	public ComboItem() {
	}

	public ComboItem(String caption, String value) {
		this.caption = caption;
		this.value = value;
	}

	/**
	 * Returns plain text; the platform's ComboItem returns a LocaleString.
	 */
	public String getCaption() {
		return caption;
	}

	public void setCaption(LocaleString caption) {
		this.caption = caption == null ? null : caption.getLocaleValue();
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
