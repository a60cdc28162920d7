package kd.isc.iscb.platform.core.connector;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.connector.EventBindingUtil;

/**
 * 连接工厂：按连接配置（isc_database_link）打开到对方服务器的连接，并关闭它。
 */
public interface ConnectionFactory {
	/** Opens a connection with the link's configuration; throws with the reason when it cannot. */
	Object connect(DynamicObject cfg) throws Exception;

	/** Closes what connect gave. */
	void close(Object connection) throws Exception;

	/**
	 * Registers on the source system the listener's trigger: the entity's events send the required
	 * fields (entries as nested maps) to the hub. A type that has no such triggers refuses.
	 */
	default void attachEvents(ConnectionWrapper cn, String iscHub, EventBindingUtil.TriggerType type, long listenerId, String entity, String[] events, Map<String, Object> requires) {
		throw noEvents(cn);
	}

	/** Removes the listener's trigger on the entity. */
	default void detachEvents(ConnectionWrapper cn, String iscHub, EventBindingUtil.TriggerType type, long listenerId, String entity) {
		throw noEvents(cn);
	}

	private static UnsupportedOperationException noEvents(ConnectionWrapper cn) {
		return new UnsupportedOperationException(String.format(ResManager.loadKDString("连接类型“%s”不支持实体事件。", "ConnectionFactory_0", "isc-iscb-platform-core"), cn.getConfig().getString("database_type")));
	}
}
