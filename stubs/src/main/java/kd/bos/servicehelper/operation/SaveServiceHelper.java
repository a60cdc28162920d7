// Stand-in for the host (kd.bos): saves records to the stand-in's store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;

public class SaveServiceHelper {
	public static Object[] save(DynamicObject[] objs) {
		Host.store().save(objs);
		return objs;
	}
}
