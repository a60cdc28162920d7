/*
 * Holds key/value pairs as a list of single-entry maps and writes them back as "key:value" lines.
 * The pairs are built either from multi-line text or from rows of a dynamic object collection.
 * Using one map per pair keeps the original order and allows the same key to appear more than
 * once.
 */
package kd.isc.iscb.formplugin.apic.webapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class PostParamModel {

	private List<Map<String, String>> pairList;

	public PostParamModel(String multiLines) {
		List<Map<String, String>> pairs = new ArrayList<>();
		for (String line : multiLines.split("\\n")) {
			line = D.s(line);
			if (line != null) {
				// The line is split at the first colon only, so values may contain colons: "a:b:c"
				// gives key "a" and value "b:c". A line with no colon, or one starting with a
				// colon, becomes a key with an empty value.
				int i = line.indexOf(':');
				if (i > 0) {
					String key = D.s(line.substring(0, i));
					String value = D.s(line.substring(i + 1));
					Map<String, String> map = new HashMap<>();
					map.put(key, value);
					pairs.add(map);
				} else {
					Map<String, String> map = new HashMap<>();
					map.put(line, "");
					pairs.add(map);
				}
			}
		}
		this.pairList = pairs;
	}

	public PostParamModel(DynamicObjectCollection dictionary, String keyField, String valueField) {
		List<Map<String, String>> pairs = new ArrayList<>();
		for (DynamicObject obj : dictionary) {
			Map<String, String> map = new HashMap<>();
			map.put(obj.getString(keyField), obj.getString(valueField));
			pairs.add(map);
		}
		this.pairList = pairs;
	}

	/**
	 * Numbers pairs from 1 in list order and fills an empty key or value with key<n> or value<n>.
	 * Each line ends with a newline. Example: pairs (""→"x") and ("y"→"") produce
	 * "key1:x\ny:value2\n".
	 */
	public static String parseMultiLines(List<Map<String, String>> pairList) {
		StringBuilder builder = new StringBuilder();
		int index = 0;
		for (Map<String, String> stringPair : pairList) {
			for (Map.Entry<String, String> stringStringEntry : stringPair.entrySet()) {
				index++;
				String key = replaceKey(index, stringStringEntry.getKey());
				String value = replaceValue(index, stringStringEntry.getValue());
				builder.append(key).append(":").append(value).append("\n");
			}
		}
		return builder.toString();
	}

	public static String replaceKey(int index, String key) {
		if (StringUtil.isEmpty(key)) {
			key = "key" + index;
		}
		return key;
	}

	public static String replaceValue(int index, String value) {
		if (StringUtil.isEmpty(value)) {
			value = "value" + index;
		}
		return value;
	}

	public List<Map<String, String>> getPairList() {
		return this.pairList;
	}

	public String toString() {
		return parseMultiLines(this.pairList);
	}
}
