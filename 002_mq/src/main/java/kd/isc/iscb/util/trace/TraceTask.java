/*
 * One callback, invoke, that does the work and returns its result.
 */
package kd.isc.iscb.util.trace;

/**
 * 在跟踪帧内执行的任务。
 */
public interface TraceTask {
	Object invoke();
}
