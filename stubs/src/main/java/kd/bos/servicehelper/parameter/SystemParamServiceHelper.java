// Stand-in for the host (kd.bos): app parameters, from the settings "appparam.<appId>.<key>".
package kd.bos.servicehelper.parameter;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.host.Host;

public class SystemParamServiceHelper {
	public static Object loadAppParameterFromCache(AppParam param, String key) {
		return Host.setting("appparam." + param.getAppId() + "." + key, null);
	}

	/** All parameters of the app, by key. */
	public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
		return new LinkedHashMap<>(Host.settings("appparam." + param.getAppId() + "."));
	}

	/** Saves parameters of the app: each becomes the setting "appparam.<appId>.<key>" (null removes it). */
	public static void saveAppParameters(AppParam param, Map<String, Object> values) {
		for (Map.Entry<String, Object> v : values.entrySet()) {
			String key = "appparam." + param.getAppId() + "." + v.getKey();
			if (v.getValue() == null) {
				System.clearProperty(key);
			} else {
				System.setProperty(key, v.getValue().toString());
			}
		}
	}
}
