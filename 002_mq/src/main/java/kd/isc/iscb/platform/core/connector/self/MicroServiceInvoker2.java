/*
 * Script function that works like invokeMicroService, but takes the method's parameters as one
 * list in the fifth argument.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.List;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * invokeMicroService2(cloud, app, service, method, [参数...])：参数以一个数组给出的微服务调用。
 */
public class MicroServiceInvoker2 implements NativeFunction {
	@Override
	public Object call(Object... args) {
		// A missing or null fifth argument means no parameters; a non-list value there throws
		// ClassCastException.
		List<?> params = args.length > 4 && args[4] != null ? (List<?>) args[4] : List.of();
		return DispatchServiceHelper.invokeBizService((String) args[0], (String) args[1], (String) args[2], (String) args[3], params.toArray());
	}
}
