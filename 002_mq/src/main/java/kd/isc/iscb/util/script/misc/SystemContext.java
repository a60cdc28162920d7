package kd.isc.iscb.util.script.misc;

import kd.bos.util.SystemProperties;
import kd.isc.iscb.util.dt.D;

/**
 * 运行环境信息。
 */
public class SystemContext {
	/** Whether this environment is a production one (setting isc.proc.env=true). */
	public static boolean isProcEnv() {
		return D.x(SystemProperties.getWithEnv("isc.proc.env"));
	}
}
