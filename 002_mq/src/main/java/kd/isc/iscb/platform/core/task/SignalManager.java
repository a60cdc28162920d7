/*
 * Keeps, per user id, the thread that last registered for it.
 */
package kd.isc.iscb.platform.core.task;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 用户正在运行的脚本任务（每用户一个线程）。
 */
public class SignalManager {
	private static final Map<String, Thread> TASKS = new ConcurrentHashMap<>();

	public static void registerTask(String userId) {
		TASKS.put(userId, Thread.currentThread());
	}

	public static void unregisterTask(String userId) {
		// Removes the entry only if this thread still holds it, so a newer thread registered for
		// the same user stays.
		TASKS.remove(userId, Thread.currentThread());
	}
}
