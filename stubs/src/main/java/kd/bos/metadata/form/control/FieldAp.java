// Stand-in for the host (kd.bos): the layout metadata of a field's control.
package kd.bos.metadata.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.field.FieldEdit;

public class FieldAp {
	private String key;
	private String name;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The control the form shows for it. */
	public FieldEdit buildRuntimeControl() {
		FieldEdit edit = new FieldEdit();
		edit.setKey(key);
		edit.setFieldKey(key);
		return edit;
	}

	/** Its metadata as the client gets it. */
	public Map<String, Object> createControl() {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("id", key);
		m.put("caption", name);
		return m;
	}
}
