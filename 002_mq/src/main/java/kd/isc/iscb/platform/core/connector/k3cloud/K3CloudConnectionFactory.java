/*
 * Logs in to a k3cloud data centre by posting data centre, user and password to the web app's
 * login path. It keeps the session cookie from the response and stores it in CookieCache under the
 * link. close does nothing, so the cookie stays cached.
 */
package kd.isc.iscb.platform.core.connector.k3cloud;

import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.HttpJson;
import kd.isc.iscb.platform.core.connector.k3cloud.cookie.CookieCache;

/**
 * k3cloud 连接：登录数据中心，会话 cookie 记入 CookieCache。
 */
public class K3CloudConnectionFactory implements ConnectionFactory {
	@Override
	public Object connect(DynamicObject cfg) {
		String url = HttpJson.url(cfg.getString("http_protocal"), cfg.getString("server_ip"), cfg.getInt("server_port")) + "/" + cfg.getString("web_app") + "/login";
		Map<String, Object> req = Map.of("datacenter", cfg.getString("data_center"), "user", cfg.getString("user"), "password", Objects.toString(ConnectionConfig.getPassword(cfg), ""));
		// Only the name=value part before the first semicolon is kept. Without a Set-Cookie header
		// the cookie is an empty string, and it is still cached.
		String cookie = HttpJson.send(url, req).headers().firstValue("Set-Cookie").orElse("").split(";")[0];
		CookieCache.put(cfg, cookie);
		return cookie;
	}

	@Override
	public void close(Object connection) {
		// the session stays in the cookie cache until the link is saved again
	}
}
