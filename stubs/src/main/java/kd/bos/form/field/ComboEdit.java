// Stand-in for the host (kd.bos): the edit control of a combo field; the items it is given are printed.
package kd.bos.form.field;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.host.Host;

public class ComboEdit extends FieldEdit {
	public void setComboItems(List<ComboItem> items) {
		Host.print("combo " + getKey() + ": " + items.stream().map(i -> i.getValue() + "=" + i.getCaption()).collect(Collectors.joining(", ")));
	}
}
