// Stand-in for the host (kd.bos): the ORM's load helpers, on the stand-in's store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
	public static DynamicObject newDynamicObject(String entityName) {
		return new DynamicObject(Host.meta().entity(entityName));
	}

	public static DynamicObject loadSingle(Object pk, String entityName) {
		return Host.store().loadSingle(entityName, pk);
	}

	public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
		return select(loadSingle(pk, entityName), selectProperties);
	}

	public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
		List<DynamicObject> rows = Host.store().load(entityName, filters);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
		return select(loadSingle(entityName, filters), selectProperties);
	}

	public static DynamicObject loadHead(Object pk, DynamicObjectType type) {
		return loadSingle(pk, type.getName());
	}

	/**
	 * This stub keeps no cache and reads the store just as loadSingle does, whereas the host's
	 * version serves the record from its cache.
	 */
	public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
		return loadSingle(pk, entityName);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
		return loadSingle(pk, entityName, selectProperties);
	}

	public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
		List<DynamicObject> rows = new ArrayList<>();
		for (Object pk : pks) {
			DynamicObject o = loadSingle(pk, type.getName());
			if (o != null) {
				rows.add(o);
			}
		}
		return rows.toArray(new DynamicObject[0]);
	}

	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
		List<DynamicObject> rows = Host.store().load(entityName, filters);
		rows.forEach(o -> select(o, selectProperties));
		return rows.toArray(new DynamicObject[0]);
	}

	/** As the host: a record loaded with selected properties ("a", "a.b", "a_id") holds those and its pk alone ("*": all), and its save writes those alone. */
	private static DynamicObject select(DynamicObject o, String selectProperties) {
		if (o != null && selectProperties != null && !selectProperties.isBlank() && !selectProperties.contains("*")) {
			Set<String> keep = new HashSet<>(List.of("id"));
			for (String p : selectProperties.split(",")) {
				String head = p.trim().split("\\.")[0];
				keep.add(head.endsWith("_id") ? head.substring(0, head.length() - 3) : head);
				keep.add(head);
			}
			o.getValues().keySet().retainAll(keep);
		}
		return o;
	}
}
