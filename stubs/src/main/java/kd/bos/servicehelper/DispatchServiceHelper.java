// Stand-in for the host (kd.bos): calls a micro-service of another app. No other app runs beside the stand-in:
// a service is there only when the setting service.CLOUD.APP.SERVICE names a class, whose public method is then
// called by name with the arguments; any other call fails as the host's does then. host.properties names the
// AI app's prompt service stand-in (replacement.ai.GaiPromptService).
package kd.bos.servicehelper;

import java.lang.reflect.Method;

import kd.bos.host.Host;

public class DispatchServiceHelper {
	public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
		String cls = Host.setting("service." + cloud + "." + app + "." + service, null);
		try {
			for (Method m : cls == null ? new Method[0] : Class.forName(cls).getMethods()) {
				if (m.getName().equals(method) && m.getParameterCount() == args.length) {
					return m.invoke(Class.forName(cls).getDeclaredConstructor().newInstance(), args);
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("service " + cloud + "/" + app + "/" + service + "." + method + ": " + e.getCause(), e);
		}
		throw new IllegalStateException("service " + cloud + "/" + app + "/" + service + "." + method + " is not available");
	}
}
