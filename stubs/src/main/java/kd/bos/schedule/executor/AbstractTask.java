// Stand-in for the host (kd.bos): the work of a scheduled job; what execute returns is the task's data.
package kd.bos.schedule.executor;

import java.util.Map;

public abstract class AbstractTask {
	public abstract String execute(Map<String, Object> params);
}
