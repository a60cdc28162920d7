/*
 * Builds the open-API token request for a remote environment link and posts it over HttpJson to
 * the server's /openapi/token path.
 */
package kd.isc.iscb.platform.core.connector.ierp;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.connector.HttpJson;

/**
 * 远端环境（ierp）的开放接口。
 */
public class IerpUtil {
	public static String getIerpAccessKey(DynamicObject link) {
		return ConnectorUtil.getAccessKey(link);
	}

	/** A token of the link's open app, account and user; the user's password is checked when the link has one. */
	public static String getToken(DynamicObject link) {
		Map<String, Object> req = new HashMap<>();
		req.put("appid", link.getString("appid"));
		// The newer appsecret_new field is sent unless ConnectionConfig treats it as empty; in
		// that case the older appsecret is sent.
		req.put("appsecret", ConnectionConfig.isEmptyPassword(link.getString("appsecret_new")) ? link.getString("appsecret") : link.getString("appsecret_new"));
		req.put("account", link.getString("account"));
		req.put("tenant", link.getString("tenant"));
		req.put("user", link.getString("user"));
		req.put("password", ConnectionConfig.getPassword(link));
		String url = HttpJson.url(link.getString("http_protocal"), link.getString("server_ip"), link.getInt("server_port"));
		// The response is read as a map. A missing token key yields the text "null" through
		// String.valueOf, not a Java null.
		return String.valueOf(((Map<?, ?>) HttpJson.call(url + "/openapi/token", req)).get("token"));
	}
}
