package kd.isc.iscb.platform.core.connector.webapi;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.HttpJson;
import kd.isc.iscb.util.dt.D;

/**
 * WebAPI 类连接：对方服务器的地址（http_protocal://server_ip:server_port）。连接即请求一次其根地址，有应答即可用。
 * 需要登录的类型以子类给出登录脚本（getLoginScript），登录所得的会话由 SessionCache 保存。
 */
public class WebApiConnectionFactory implements ConnectionFactory {
	private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

	/** The server's address; throws when the server does not answer. */
	@Override
	public Object connect(DynamicObject cfg) throws Exception {
		String protocol = D.s(cfg.get("http_protocal")) == null ? "http" : cfg.getString("http_protocal");
		int port = D.i(cfg.get("server_port")) > 0 ? D.i(cfg.get("server_port")) : "https".equals(protocol) ? 443 : 80;
		String url = HttpJson.url(protocol, cfg.getString("server_ip"), port);
		CLIENT.send(HttpRequest.newBuilder(URI.create(url + "/")).timeout(Duration.ofSeconds(10)).build(), HttpResponse.BodyHandlers.discarding());
		return url;
	}

	@Override
	public void close(Object connection) {
	}

	/** The script that logs in and returns the session; none: this type needs no login. */
	public String getLoginScript() {
		return null;
	}

	/** What the login script gets besides the connection, as $ext. */
	public Map<String, Object> getExtensions() {
		return Collections.emptyMap();
	}
}
