/*
 * Fetches the data centres from a k3cloud server's web app; the response must be a JSON list.
 */
package kd.isc.iscb.platform.core.connector.k3cloud.metadata;

import java.util.ArrayList;
import java.util.List;

import kd.isc.iscb.platform.core.connector.HttpJson;

/**
 * k3cloud 服务器（WebAPI）的元数据。
 */
public class K3CloudUtil {
	public static List<String> getDataCenterList(String protocol, String ip, String port, String webApp) {
		List<String> list = new ArrayList<>();
		for (Object dc : (List<?>) HttpJson.call(HttpJson.url(protocol, ip, port) + "/" + webApp + "/datacenters", null)) {
			// Each entry is returned as text, so a null entry becomes "null".
			list.add(String.valueOf(dc));
		}
		return list;
	}
}
