// Stand-in for the host (kd.bos): the edit control of a combo field: its items (printed when set).
package kd.bos.form.field;

import java.util.List;

import kd.bos.host.Host;

public class ComboEdit extends FieldEdit {
	public void setComboItems(List<ComboItem> items) {
		Host.print("combo " + getKey() + ": " + String.join(", ", items.stream().map(i -> i.getValue() + " " + i.getCaption()).toList()));
	}
}
