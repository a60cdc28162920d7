// Stand-in for the host (kd.bos): calls a micro-service of another app. A service is a class named
// by the setting service.CLOUD.APP.SERVICE; its public method is called by name with the arguments.
package kd.bos.servicehelper;

import java.lang.reflect.Method;

import kd.bos.exception.KDBizException;
import kd.bos.host.Host;

public class DispatchServiceHelper {
	public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... paras) {
		String name = cloudId + "." + appId + "." + serviceName;
		String cls = Host.setting("service." + name, null);
		if (cls == null) {
			throw new KDBizException("微服务不存在：" + name);
		}
		try {
			Object service = Class.forName(cls).getDeclaredConstructor().newInstance();
			for (Method m : service.getClass().getMethods()) {
				if (m.getName().equals(methodName) && m.getParameterCount() == paras.length) {
					return m.invoke(service, paras);
				}
			}
			throw new KDBizException("微服务 " + name + " 没有方法 " + methodName);
		} catch (ReflectiveOperationException e) {
			throw new KDBizException(name + "." + methodName + "：" + e);
		}
	}
}
