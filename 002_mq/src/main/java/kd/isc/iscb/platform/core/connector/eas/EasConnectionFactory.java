package kd.isc.iscb.platform.core.connector.eas;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;

/**
 * eas 连接：登录数据中心所得的会话。
 */
public class EasConnectionFactory implements ConnectionFactory {
	@Override
	public Object connect(DynamicObject cfg) {
		return Util.login(cfg);
	}

	@Override
	public void close(Object connection) {
		// the server ends idle sessions itself
	}
}
