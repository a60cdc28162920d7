/*
 * Bundles an open connection with the link config and the factory that produced it, so that
 * closing goes back through the same factory. The connection is held as a plain object, and
 * getJdbcConnection hands it out only when it is a JDBC Connection. A failure while closing is
 * logged as a warning and not rethrown.
 */
package kd.isc.iscb.platform.core.connector;

import java.sql.Connection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.util.db.DbConnection;

/**
 * 一个打开的连接：连接配置、工厂与连接本身；关闭时不抛出异常。
 */
public class ConnectionWrapper implements DbConnection {
	private static final Log log = LogFactory.getLog(ConnectionWrapper.class);
	private final DynamicObject config;
	private final ConnectionFactory factory;
	private final Object connection;

	public ConnectionWrapper(DynamicObject config, ConnectionFactory factory, Object connection) {
		this.config = config;
		this.factory = factory;
		this.connection = connection;
	}

	public DynamicObject getConfig() {
		return config;
	}

	public ConnectionFactory getFactory() {
		return factory;
	}

	/** The JDBC connection, for the script functions; refused for a link that is not a database. */
	@Override
	public Connection getJdbcConnection() {
		if (connection instanceof Connection) {
			return (Connection) connection;
		}
		throw new IllegalArgumentException("连接" + config.get("number") + "不是数据库连接。");
	}

	@Override
	public void close() {
		try {
			// The exception is caught here, so callers can close during cleanup without wrapping
			// the call in a try block.
			factory.close(connection);
		} catch (Exception e) {
			log.warn("close connection " + config.get("number"), e);
		}
	}
}
