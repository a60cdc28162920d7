/*
 * States of a job instance; a job stays RUNNING until execute stores another.
 */
package kd.isc.iscb.platform.core.job;

/**
 * 作业实例的状态。
 */
public enum JobState {
	RUNNING, SUCCESS, FAILED, CANCELLED
}
