/*
 * Rebuilds a nested object from flat body-parameter rows, where each row's pid points at its
 * parent row's id and 0 marks the top level. The recursive map collects the rows of one parent. It
 * descends into a row that is a struct or has children, and converts leaf text by the row's type.
 * Both public methods run this same walk, one over the example column and one over the value
 * column. The value walk drops leaves without text and structures that end up empty.
 */
package kd.isc.iscb.platform.core.api.webapi;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.platform.core.api.parsers.model.IscFieldType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * 请求体参数分录（web_req_body：pid 指向上级行的 id，0 为顶层）还原为嵌套的对象。
 */
public class WebReqBody {
	private final DynamicObjectCollection rows;

	public WebReqBody(DynamicObjectCollection rows) {
		this.rows = rows;
	}

	/** The body from the rows' examples (req_b_param_example), typed by req_b_param_type; an array row gives a list. */
	public Map<String, Object> getExampleParamMap() {
		return map(0L, "req_b_param_example", false);
	}

	/** Only the rows with a value (req_b_param_value) and the structures that hold such rows. */
	public Map<String, Object> getValueParamMap() {
		return map(0L, "req_b_param_value", true);
	}

	private Map<String, Object> map(long pid, String field, boolean onlySet) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (DynamicObject row : rows) {
			String name = D.s(row.get("req_b_param_name"));
			if (row.getLong("pid") != pid || name == null) {
				continue;
			}
			boolean array = row.getBoolean("req_b_param_is_array");
			String type = D.s(row.get("req_b_param_type"));
			Object v;
			// A row that has children is treated as a structure even when its type names something
			// else.
			if (IscFieldType.STRUCT.getTypeName().equals(type) || hasChildren(row.getLong("id"))) {
				Map<String, Object> struct = map(row.getLong("id"), field, onlySet);
				if (onlySet && struct.isEmpty()) {
					continue;
				}
				// An array structure becomes a one-element list that holds the structure built
				// from its children.
				v = array ? new ArrayList<>(List.of(struct)) : struct;
			} else {
				String text = D.s(row.get(field));
				if (onlySet && text == null) {
					continue;
				}
				v = array ? list(text, type) : value(text, type);
			}
			map.put(name, v);
		}
		return map;
	}

	private boolean hasChildren(long id) {
		for (DynamicObject row : rows) {
			// Id 0 is excluded because it would match every top-level row as a child.
			if (id != 0 && row.getLong("pid") == id) {
				return true;
			}
		}
		return false;
	}

	private static Object list(String text, String type) {
		if (text == null) {
			return new ArrayList<>();
		}
		// Text starting with '[' is parsed as a JSON array. Other text becomes a one-element list
		// of its typed value, so '5' of type int gives [5].
		return text.trim().startsWith("[") ? Json.toObject(text) : new ArrayList<>(List.of(value(text, type)));
	}

	private static Object value(String text, String type) {
		if (text == null || type == null) {
			return text;
		}
		try {
			switch (type) {
			case "int":
			case "long":
				// Int and long both give a Long, and decimal and double both give a BigDecimal.
				return Long.valueOf(text.trim());
			case "decimal":
			case "double":
				return new BigDecimal(text.trim());
			case "boolean":
				return D.x(text);
			default:
				return text;
			}
		} catch (NumberFormatException e) {
			// Numeric text that does not parse stays as the raw string, so 'abc' of type int stays
			// 'abc'.
			return text;
		}
	}
}
