/*
 * Connects by fetching an open-API token from IerpUtil; close does nothing, so the token is simply
 * dropped.
 */
package kd.isc.iscb.platform.core.connector.ierp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;

/**
 * 远端环境连接（ierp、ierpapi）：开放接口的令牌。
 */
public class IerpConnectionFactory implements ConnectionFactory {
	@Override
	public Object connect(DynamicObject cfg) {
		return IerpUtil.getToken(cfg);
	}

	@Override
	public void close(Object connection) {
		// a token expires on the server
	}
}
