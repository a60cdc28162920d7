package kd.isc.iscb.platform.core.log.es;

import kd.bos.util.SystemProperties;
import kd.isc.iscb.util.dt.D;

/**
 * 日志转储到 ES：管理中心（MC）是否启用了 ES 存储，由环境配置 mc.es.enabled 给出。
 */
public class EsLogUtil {
	public static boolean isMCEsEnabled() {
		return D.x(SystemProperties.getWithEnv("mc.es.enabled"));
	}
}
