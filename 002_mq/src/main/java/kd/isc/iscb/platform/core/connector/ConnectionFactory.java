package kd.isc.iscb.platform.core.connector;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 连接工厂：按连接配置（isc_database_link）打开到对方服务器的连接，并关闭它。
 */
public interface ConnectionFactory {
	/** Opens a connection with the link's configuration; throws with the reason when it cannot. */
	Object connect(DynamicObject cfg) throws Exception;

	/** Closes what connect gave. */
	void close(Object connection) throws Exception;
}
