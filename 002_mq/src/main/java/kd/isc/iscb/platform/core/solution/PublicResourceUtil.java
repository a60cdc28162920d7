package kd.isc.iscb.platform.core.solution;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.SystemProperties;
import kd.isc.iscb.platform.core.connector.HttpJson;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 集成云的公共资源（解决方案、机器人等）：向集成云的 kapi 发请求，地址取自设置 isc.cloud.url。
 * An answer is {"data": ...}; a refusal comes with a status other than 2xx and {"error": "..."}.
 */
public class PublicResourceUtil {

	/** GETs the api path (params added to its query) and returns the answer's data list. */
	@SuppressWarnings("unchecked")
	public static List<Map<String, Object>> queryListByGet(String apiPath, Map<String, Object> params) {
		return (List<Map<String, Object>>) call(apiPath, params, null).get("data");
	}

	/** GETs (body null) or POSTs the body to the api path; the answer. A request that fails names the url. */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> call(String apiPath, Map<String, Object> params, Object body) {
		String url = getUrl(apiPath, params);
		try {
			return (Map<String, Object>) HttpJson.call(url, body);
		} catch (RuntimeException e) {
			throw new IscBizException(String.format(ResManager.loadKDString("集成云请求失败：%1$s，%2$s", "PublicResourceUtil_1", "isc-iscb-platform-core"), url, StringUtil.getCascadeMessage(e)), e);
		}
	}

	private static String getUrl(String apiPath, Map<String, Object> params) {
		String base = cloudUrl();
		if (base == null) {
			throw new IscBizException(ResManager.loadKDString("未配置集成云地址（isc.cloud.url）。", "PublicResourceUtil_0", "isc-iscb-platform-core"));
		}
		StringBuilder url = new StringBuilder(base.replaceAll("/+$", "")).append('/').append(apiPath);
		char sep = apiPath.contains("?") ? '&' : '?';
		for (Map.Entry<String, Object> p : params == null ? Map.<String, Object>of().entrySet() : params.entrySet()) {
			url.append(sep).append(p.getKey()).append('=').append(URLEncoder.encode(String.valueOf(p.getValue()), StandardCharsets.UTF_8));
			sep = '&';
		}
		return url.toString();
	}

	/** Whether the cloud's app info for this data centre is there: its address (setting isc.cloud.url) is set. */
	public static boolean checkAppInfo() {
		return cloudUrl() != null;
	}

	/** The setting isc.cloud.url; null when it is not set or blank. */
	private static String cloudUrl() {
		return D.s(SystemProperties.getWithEnv("isc.cloud.url"));
	}
}
