package kd.isc.iscb.platform.core.connector;

import kd.isc.iscb.platform.core.factory.FactoryManager;

/**
 * 连接类型（isc_connection_type）：其连接工厂与编辑表单。
 */
public class DatabaseType {
	/** The connection factory of the type; throws when it has none. */
	public static ConnectionFactory find(String type) {
		Object factory = FactoryManager.get(type);
		if (!(factory instanceof ConnectionFactory)) {
			throw new IllegalArgumentException("Connection type " + type + " does not open connections.");
		}
		return (ConnectionFactory) factory;
	}

	/** The form that edits links of the type (a custom-page type has no factory class); throws when the type is not found. */
	public static String getForm(String type) {
		return FactoryManager.getForm(type);
	}
}
