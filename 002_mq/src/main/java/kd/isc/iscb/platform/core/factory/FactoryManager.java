package kd.isc.iscb.platform.core.factory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;

/**
 * 连接类型的工厂：isc_connection_type 按编码登记工厂类（factory_class），实例按类型缓存。
 */
public class FactoryManager {
	private static final Map<String, Object> FACTORIES = new ConcurrentHashMap<>();

	/** The factory of the type, or null when the type or its factory class is not found. */
	public static Object find(String type) {
		try {
			return get(type);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** The factory of the type; throws when the type or its factory class is not found. */
	public static Object get(String type) {
		Object factory = type == null ? null : FACTORIES.get(type);
		if (factory == null) {
			String cls = D.s(getType(type).get("factory_class"));
			try {
				factory = Class.forName(String.valueOf(cls)).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Factory class " + cls + " of connection type " + type + " is not found.", e);
			}
			FACTORIES.put(type, factory);
		}
		return factory;
	}

	/** The form that edits links of the type; throws when the type is not found. */
	public static String getForm(String type) {
		return D.s(getType(type).get("form"));
	}

	/** The type's record; throws when there is none. */
	public static DynamicObject getType(String type) {
		DynamicObject record = BusinessDataServiceHelper.loadSingle("isc_connection_type", new QFilter[] { new QFilter("number", "=", type) });
		if (record == null) {
			throw new IllegalArgumentException("Connection type " + type + " is not found.");
		}
		return record;
	}
}
