/*
 * object2Map walks the record's properties and recurses into entry rows. map2Object creates a new
 * record of the entity, and fill walks its properties the same way, adding one entry row per list
 * item.
 */
package kd.isc.iscb.platform.core.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A record as a plain map and back: "id", each field by its key, a basedata field as the pk of
 * its record, an entry as the list of its rows' maps.
 */
public class DynamicObjectUtil {

	public static Map<String, Object> object2Map(DynamicObject o) {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("id", o.getPkValue());
		for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
			Object v = o.get(p.getName());
			// An entry with two rows becomes a list of two maps, each with its own "id".
			if (v instanceof DynamicObjectCollection) {
				List<Map<String, Object>> rows = new ArrayList<>();
				for (DynamicObject row : (DynamicObjectCollection) v) {
					rows.add(object2Map(row));
				}
				v = rows;
			} else if (v instanceof DynamicObject) {
				v = ((DynamicObject) v).getPkValue();
			}
			map.put(p.getName(), v);
		}
		return map;
	}

	public static DynamicObject map2Object(String entity, Map<String, Object> map) {
		DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
		fill(o, map);
		return o;
	}

	@SuppressWarnings("unchecked")
	private static void fill(DynamicObject o, Map<String, Object> map) {
		// Set even when the map has no "id", which then sets null.
		o.set("id", map.get("id"));
		for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
			Object v = map.get(p.getName());
			if (v instanceof List) {
				DynamicObjectCollection rows = o.getDynamicObjectCollection(p.getName());
				for (Object row : (List<Object>) v) {
					// Each list item is cast to a map and filled into a newly appended row.
					fill(rows.addNew(), (Map<String, Object>) row);
				}
			} else if (map.containsKey(p.getName())) {
				o.set(p.getName(), v);
			}
		}
	}
}
