// Stand-in for the host (kd.bos): saves records to the stand-in's store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;

public class SaveServiceHelper {
	public static Object[] save(DynamicObject[] objs) {
		Host.store().save(objs);
		return objs;
	}

	/** The save operation of the entity (the stand-in runs no operation plug-ins): the records are saved. */
	public static Object[] saveOperate(String entity, DynamicObject[] objs) {
		return save(objs);
	}

	public static void update(DynamicObject obj) {
		Host.store().save(obj);
	}
}
