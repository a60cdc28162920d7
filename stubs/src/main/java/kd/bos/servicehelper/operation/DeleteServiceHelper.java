// Stand-in for the host (kd.bos): deletes records from the stand-in's store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
	/** Deletes the entity's records that meet the filters; how many. */
	public static int delete(String entityName, QFilter[] filters) {
		return Host.store().delete(entityName, Host.store().load(entityName, filters).stream().map(DynamicObject::getPkValue).toList());
	}
}
