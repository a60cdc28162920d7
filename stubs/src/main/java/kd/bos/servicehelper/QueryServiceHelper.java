// Stand-in for the host (kd.bos): the query helpers: flat rows holding the selected fields, keyed as selected ("a.b" too).
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
	public static boolean exists(String entityName, QFilter[] filters) {
		return !Host.store().load(entityName, filters).isEmpty();
	}

	public static boolean exists(String entityName, Object pk) {
		return Host.store().loadSingle(entityName, pk) != null;
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(entityName));
		for (DynamicObject o : Host.store().load(entityName, filters)) {
			DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
			row.getValues().clear();
			for (String f : selectFields.split(",")) {
				String[] as = f.trim().split("\\s+(?i:as)\\s+");
				row.getValues().put(as[as.length - 1], "id".equals(as[0]) ? o.getPkValue() : o.get(as[0]) instanceof DynamicObject ? ((DynamicObject) o.get(as[0])).getPkValue() : o.get(as[0]));
			}
			rows.add(row);
		}
		return rows;
	}

	public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
		List<DynamicObject> rows = query(entityName, selectFields, filters);
		return rows.isEmpty() ? null : rows.get(0);
	}
}
