// Stand-in for the host (kd.bos): app parameters, from the settings "appparam.<appId>.<key>".
package kd.bos.servicehelper.parameter;

import kd.bos.entity.param.AppParam;
import kd.bos.host.Host;

public class SystemParamServiceHelper {
	public static Object loadAppParameterFromCache(AppParam param, String key) {
		return Host.setting("appparam." + param.getAppId() + "." + key, null);
	}
}
