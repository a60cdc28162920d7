// Stand-in for the host (kd.bos): a combo field (entities.json "combo=v1,v2,…"), a text field with its items; the caption of an item is its value.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
	private final List<ValueMapItem> items = new ArrayList<>();

	public ComboProp(String name, String... values) {
		super(name, "text", null);
		for (String v : values) {
			items.add(new ValueMapItem(v, v));
		}
	}

	public List<ValueMapItem> getComboItems() {
		return items;
	}
}
