/*
 * Runs light tasks one at a time on a single daemon thread, in the order submit is called. A
 * task's RuntimeException is logged with its id and does not stop the tasks queued after it.
 */
package kd.isc.iscb.platform.core.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 轻量任务的后台线程：任务依提交顺序执行，失败只记日志。
 */
public class LightTaskManager {
	private static final Log LOG = LogFactory.getLog(LightTaskManager.class);
	/**
	 * Daemon, so tasks still waiting in the queue do not keep the JVM from exiting.
	 */
	private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "isc-light-task");
		t.setDaemon(true);
		return t;
	});

	public static void submit(LightTask task) {
		EXECUTOR.execute(() -> {
			try {
				task.run();
			} catch (RuntimeException e) {
				LOG.error("light task " + task.getId() + " failed", e);
			}
		});
	}
}
