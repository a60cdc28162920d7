/*
 * Script function that calls the host's ServiceFlowService.startByEvent with the event and
 * optional data; with a single argument the data passed is null.
 */
package kd.isc.iscb.platform.core.connector.self;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * StartEventServiceFlow(event, data)：以启动事件启动服务流程（宿主的服务流程服务）。
 */
public class StartEventServiceFlow implements NativeFunction {
	@Override
	public Object call(Object... args) {
		return DispatchServiceHelper.invokeBizService("isc", "iscb", "ServiceFlowService", "startByEvent", args[0], args.length > 1 ? args[1] : null);
	}
}
