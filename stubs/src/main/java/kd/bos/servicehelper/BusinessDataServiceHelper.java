// Stand-in for the host (kd.bos): the ORM's load helpers, on the stand-in's store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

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
		return loadSingle(pk, entityName);
	}

	public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
		List<DynamicObject> rows = Host.store().load(entityName, filters);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
		return loadSingle(entityName, filters);
	}

	public static DynamicObject loadHead(Object pk, DynamicObjectType type) {
		return loadSingle(pk, type.getName());
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
		return loadSingle(pk, entityName);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
		return loadSingle(pk, entityName);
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
		return Host.store().load(entityName, filters).toArray(new DynamicObject[0]);
	}
}
