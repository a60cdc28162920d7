/*
 * A script function that ignores its arguments and queries the job instances whose state is
 * RUNNING, returning their id, title, progress, message and start time.
 */
package kd.isc.iscb.formplugin.dc;

import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.v.a.BizQueryFunction;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 脚本函数 RunningTasks()：正在运行的后台作业（isc_job_inst）。
 */
public class RunningTasks implements NativeFunction {
	@Override
	public Object call(Object... args) {
		return new BizQueryFunction().call("isc_job_inst", "id,title,progress,message,starttime", Map.of("state", "RUNNING"));
	}
}
