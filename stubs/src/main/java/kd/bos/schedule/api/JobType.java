// Stand-in for the host (kd.bos): how the scheduler runs a job.
package kd.bos.schedule.api;

public enum JobType {
	REALTIME
}
