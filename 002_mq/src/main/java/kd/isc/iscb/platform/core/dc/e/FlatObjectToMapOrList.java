/*
 * Provides a script function and helpers that turn platform data into plain maps and lists. flat
 * walks business objects, maps and collections recursively, and xmlToMap does the same for a DOM
 * element. Map keys become strings, and insertion order is kept.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * flatObjectToMapOrList(obj)：把业务对象（含分录、基础资料）展开为普通的 Map 与 List。
 */
public class FlatObjectToMapOrList implements NativeFunction {
	@Override
	public Object call(Object... args) {
		return flat(args[0]);
	}

	public static Object flat(Object o) {
		// Each value of a DynamicObject is flattened in turn, so nested objects and collections
		// are converted too; all other values pass through unchanged.
		if (o instanceof DynamicObject) {
			Map<String, Object> map = new LinkedHashMap<>();
			((DynamicObject) o).getValues().forEach((k, v) -> map.put(k, flat(v)));
			return map;
		}
		if (o instanceof Map) {
			Map<String, Object> map = new LinkedHashMap<>();
			((Map<?, ?>) o).forEach((k, v) -> map.put(String.valueOf(k), flat(v)));
			return map;
		}
		if (o instanceof Collection) {
			List<Object> list = new ArrayList<>();
			for (Object v : (Collection<?>) o) {
				list.add(flat(v));
			}
			return list;
		}
		return o;
	}

	/** An XML element as a map: attributes, child elements (repeated ones as a list), text under "#text". */
	public static Object xmlToMap(Element e) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < e.getAttributes().getLength(); i++) {
			// Attributes are stored with an @ prefix: <a id="1"> gives {"@id": "1"}.
			map.put("@" + e.getAttributes().item(i).getNodeName(), e.getAttributes().item(i).getNodeValue());
		}
		StringBuilder text = new StringBuilder();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				Object v = xmlToMap((Element) n);
				// A second child of the same name turns the value into a list:
				// <a><b>1</b><b>2</b></a> gives {b: ["1", "2"]}.
				Object old = map.get(n.getNodeName());
				if (old instanceof List) {
					((List<Object>) old).add(v);
				} else if (old != null) {
					map.put(n.getNodeName(), new ArrayList<>(List.of(old, v)));
				} else {
					map.put(n.getNodeName(), v);
				}
			} else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
				text.append(n.getNodeValue());
			}
		}
		// An element with no attributes or child elements becomes just its trimmed text, so <b> 1
		// </b> gives "1".
		if (map.isEmpty()) {
			return text.toString().trim();
		}
		// Text pieces around child elements are joined and trimmed, then kept under #text;
		// whitespace-only text is dropped.
		if (!text.toString().trim().isEmpty()) {
			map.put("#text", text.toString().trim());
		}
		return map;
	}
}
