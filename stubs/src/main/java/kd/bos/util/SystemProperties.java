// Stand-in for the host (kd.bos): system properties with the environment as fallback.
package kd.bos.util;

import kd.bos.host.Host;

public class SystemProperties {
	/** A system property (or host.properties setting), else the environment variable of that name. */
	public static String getWithEnv(String key) {
		return Host.setting(key, System.getenv(key));
	}
}
