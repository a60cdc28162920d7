/*
 * Script function that calls the host's DataCopyService.startByEvent with the event and optional
 * data; with a single argument the data passed is null.
 */
package kd.isc.iscb.platform.core.connector.self;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * StartEventDataCopy(event, data)：以启动事件启动数据集成方案（宿主的数据集成服务）。
 */
public class StartEventDataCopy implements NativeFunction {
	@Override
	public Object call(Object... args) {
		return DispatchServiceHelper.invokeBizService("isc", "iscb", "DataCopyService", "startByEvent", args[0], args.length > 1 ? args[1] : null);
	}
}
