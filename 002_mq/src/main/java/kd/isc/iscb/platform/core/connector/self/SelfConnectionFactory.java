package kd.isc.iscb.platform.core.connector.self;

import java.sql.Connection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;

/**
 * 当前环境（self）与当前数据库（curdb）的连接：本环境自己的数据库。
 */
public class SelfConnectionFactory implements ConnectionFactory {
	@Override
	public Object connect(DynamicObject cfg) throws Exception {
		return Host.store().connection();
	}

	@Override
	public void close(Object connection) throws Exception {
		((Connection) connection).close();
	}
}
