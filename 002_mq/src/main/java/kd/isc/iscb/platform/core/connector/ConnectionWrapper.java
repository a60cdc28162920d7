package kd.isc.iscb.platform.core.connector;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 一个打开的连接：连接配置、工厂与连接本身；关闭时不抛出异常。
 */
public class ConnectionWrapper implements AutoCloseable {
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

	@Override
	public void close() {
		try {
			factory.close(connection);
		} catch (Exception e) {
			log.warn("close connection " + config.get("number"), e);
		}
	}
}
