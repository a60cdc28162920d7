package kd.isc.iscb.platform.core.connector.eas;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.connector.HttpJson;

/**
 * eas 服务器：数据中心、登录、ISC sp 包构建信息与回调测试。
 */
public class Util {
	public static List<String> getDataCenterList(String protocol, String ip, String port) {
		List<String> list = new ArrayList<>();
		for (Object dc : (List<?>) HttpJson.call(HttpJson.url(protocol, ip, port) + "/isc/datacenters", null)) {
			list.add(String.valueOf(dc));
		}
		return list;
	}

	/** Logs in to the link's data centre; the session. */
	public static String login(DynamicObject link) {
		Map<String, Object> req = Map.of("datacenter", link.getString("data_center"), "user", link.getString("user"), "password", Objects.toString(ConnectionConfig.getPassword(link), ""));
		return String.valueOf(((Map<?, ?>) HttpJson.call(url(link) + "/isc/login", req)).get("session"));
	}

	public static String getEasAccessKey(DynamicObject link) {
		return ConnectorUtil.getAccessKey(link);
	}

	/** The build of the ISC sp package the server runs. */
	public static String getConnectorInfo(DynamicObject link) {
		return String.valueOf(((Map<?, ?>) HttpJson.call(url(link) + "/isc/buildinfo", null, "X-Session", login(link))).get("build"));
	}

	/** Has the server call the url back with the link's access key; the server's answer. */
	public static Map<?, ?> callbackTest(DynamicObject link, String url) {
		Map<String, Object> req = Map.of("url", url, "accessKey", getEasAccessKey(link));
		return (Map<?, ?>) HttpJson.call(url(link) + "/isc/callbacktest", req, "X-Session", login(link));
	}

	private static String url(DynamicObject link) {
		return HttpJson.url(link.getString("http_protocal"), link.getString("server_ip"), link.getInt("server_port"));
	}
}
