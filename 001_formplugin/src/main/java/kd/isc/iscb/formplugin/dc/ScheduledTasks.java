/*
 * A script function that ignores its arguments and queries job instances with no filter, returning
 * their state and end time as well as the fields RunningTasks returns.
 */
package kd.isc.iscb.formplugin.dc;

import kd.isc.iscb.platform.core.dc.e.v.a.BizQueryFunction;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 脚本函数 ScheduledTasks()：交给作业引擎的全部作业及其状态（isc_job_inst）。
 */
public class ScheduledTasks implements NativeFunction {
	@Override
	public Object call(Object... args) {
		return new BizQueryFunction().call("isc_job_inst", "id,title,state,progress,message,starttime,endtime");
	}
}
