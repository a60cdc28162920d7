package kd.isc.iscb.platform.core.fn.orm;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.dc.e.FlatObjectToMapOrList;
import kd.isc.iscb.platform.core.dc.e.v.a.BizQueryFunction;

/**
 * 脚本对象 ORM：按实体读、查、存业务对象（值为普通 Map/List）。
 */
public class ORMToolKit {
	/** The record as a map, or null. */
	public Object get(String entity, Object pk) {
		return FlatObjectToMapOrList.flat(BusinessDataServiceHelper.loadSingle(pk, entity));
	}

	/** The selected fields of the records meeting the filter ({field: value} or [[field, op, value]]). */
	public Object query(String entity, String fields, Object filter) {
		return FlatObjectToMapOrList.flat(QueryServiceHelper.query(entity, fields, BizQueryFunction.filters(filter)));
	}

	/** Saves the values (with "id": updates that record); returns its id. */
	public Object save(String entity, Map<String, Object> values) {
		Object pk = values.get("id");
		DynamicObject o = pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, entity);
		if (o == null) {
			o = BusinessDataServiceHelper.newDynamicObject(entity);
		}
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			if (!"id".equals(entry.getKey())) {
				o.set(entry.getKey(), entry.getValue());
			}
		}
		SaveServiceHelper.save(new DynamicObject[] { o });
		return o.getPkValue();
	}
}
