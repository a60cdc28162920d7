/*
 * Script function that forwards its call to DispatchServiceHelper.invokeBizService. The first four
 * arguments name the cloud, app, service and method, and every later argument is passed on as a
 * parameter.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.Arrays;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * invokeMicroService(cloud, app, service, method, 参数...)：调用宿主微服务。
 */
public class MicroServiceInvoker implements NativeFunction {
	@Override
	public Object call(Object... args) {
		// Four arguments pass an empty parameter array; fewer than four throw
		// ArrayIndexOutOfBoundsException.
		return DispatchServiceHelper.invokeBizService((String) args[0], (String) args[1], (String) args[2], (String) args[3], Arrays.copyOfRange(args, 4, args.length));
	}
}
