package kd.isc.iscb.platform.core.dc.e;

import java.util.HashMap;
import java.util.Map;

/**
 * 取数所需字段的整理。
 */
public class SQLUtil {
	/** Marks the entry field of the path (["entry", "qty"]) as required: requires["entry"] becomes a map holding qty:1, merged with what it held. */
	@SuppressWarnings("unchecked")
	public static void addEntryProperty(Map<String, Object> requires, String[] path) {
		Map<String, Object> level = requires;
		for (int i = 0; i < path.length - 1; i++) {
			Object next = level.get(path[i]);
			if (!(next instanceof Map)) {
				next = new HashMap<String, Object>();
				level.put(path[i], next);
			}
			level = (Map<String, Object>) next;
		}
		level.put(path[path.length - 1], 1);
	}
}
