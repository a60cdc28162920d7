package kd.isc.iscb.platform.core.task;

/**
 * 后台任务：同一 id 同时只排一个。
 */
public interface Task {
	String getId();

	void run();
}
