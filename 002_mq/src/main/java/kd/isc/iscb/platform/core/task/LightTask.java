/*
 * A runnable job with an id; LightTaskManager logs the id when the job fails.
 */
package kd.isc.iscb.platform.core.task;

/**
 * 轻量异步任务。
 */
public interface LightTask extends Runnable {
	String getId();
}
