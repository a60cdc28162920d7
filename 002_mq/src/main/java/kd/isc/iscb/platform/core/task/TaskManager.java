/*
 * Runs tasks on a cached pool of daemon threads. Each task's id stays in the shared set from
 * submit until its run ends, so exists reports whether it is queued or running and a second submit
 * with the same id is dropped.
 */
package kd.isc.iscb.platform.core.task;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 后台任务的执行者：任务排队或运行时，其 id 存在。
 */
public class TaskManager {
	private static Log logger = LogFactory.getLog(TaskManager.class);
	private static final Set<String> TASKS = ConcurrentHashMap.newKeySet();
	private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "isc-task");
		t.setDaemon(true);
		return t;
	});

	public static boolean exists(String taskId) {
		return TASKS.contains(taskId);
	}

	/** Runs the task in the background, unless one with its id is queued or running. */
	public static void submit(Task task) {
		// add on the concurrent key set is atomic, so of two submits racing with one id only one
		// goes on.
		if (!TASKS.add(task.getId())) {
			return;
		}
		POOL.execute(() -> {
			try {
				task.run();
			} catch (RuntimeException e) {
				logger.warn("task failed: " + task.getId(), e);
			} finally {
				// In finally, so a failed run still frees the id for a later submit.
				TASKS.remove(task.getId());
			}
		});
	}
}
