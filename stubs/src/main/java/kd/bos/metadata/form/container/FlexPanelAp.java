// Stand-in for the host (kd.bos): the layout metadata of a panel and the field controls in it.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.control.FieldAp;

public class FlexPanelAp {
	private String key;
	private final List<FieldAp> items = new ArrayList<>();

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public List<FieldAp> getItems() {
		return items;
	}

	/** The panel the form shows, holding its items' controls. */
	public Control buildRuntimeControl() {
		Container panel = new Container();
		panel.setKey(key);
		for (FieldAp item : items) {
			panel.getItems().add(item.buildRuntimeControl());
		}
		return panel;
	}

	/** Its metadata as the client gets it: id and items. */
	public Map<String, Object> createControl() {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("id", key);
		List<Map<String, Object>> list = new ArrayList<>();
		for (FieldAp item : items) {
			list.add(item.createControl());
		}
		m.put("items", list);
		return m;
	}
}
