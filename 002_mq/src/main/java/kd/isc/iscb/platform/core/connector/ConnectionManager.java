/*
 * Opens a connection by link id: it loads the link config, picks the factory named by its
 * database_type, connects, and wraps the three together; a connect failure is rethrown through
 * D.e.
 */
package kd.isc.iscb.platform.core.connector;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;
import kd.isc.iscb.util.dt.D;

/**
 * 按连接配置打开连接：连接类型的工厂负责连接本身。
 */
public class ConnectionManager {
	public static ConnectionWrapper getConnection(long id) {
		DynamicObject cfg = ConnectionConfig.getConfig(id);
		ConnectionFactory factory = DatabaseType.find(cfg.getString("database_type"));
		try {
			return new ConnectionWrapper(cfg, factory, factory.connect(cfg));
		} catch (Exception e) {
			throw D.e(e);
		}
	}
}
