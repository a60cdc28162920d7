// Stand-in for the host (kd.bos): fired when a form loads its layout; plug-ins add control metadata to its items.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class LoadCustomControlMetasArgs extends EventObject {
	private static final long serialVersionUID = 1L;
	private final List<Map<String, Object>> items = new ArrayList<>();

	public LoadCustomControlMetasArgs(Object source) {
		super(source);
	}

	public List<Map<String, Object>> getItems() {
		return items;
	}
}
