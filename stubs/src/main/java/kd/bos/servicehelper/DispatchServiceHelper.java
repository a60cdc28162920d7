// Stand-in for the host (kd.bos): calls a micro-service of another app. No other app runs beside the stand-in,
// so every such service is unavailable and the call fails as the host's does then.
package kd.bos.servicehelper;

public class DispatchServiceHelper {
	public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
		throw new IllegalStateException("service " + cloud + "/" + app + "/" + service + "." + method + " is not available");
	}
}
