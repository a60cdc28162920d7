/*
 * Read-only view of one isc_job_inst row; each getter reads the row's field when called.
 */
package kd.isc.iscb.platform.core.job;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 一个作业实例（isc_job_inst 的一行）。
 */
public class JobInfo {
	private final DynamicObject row;

	JobInfo(DynamicObject row) {
		this.row = row;
	}

	public long getId() {
		return (Long) row.getPkValue();
	}

	public String getTitle() {
		return row.getString("title");
	}

	public JobState getState() {
		// Throws if the stored state is not the name of a JobState.
		return JobState.valueOf(row.getString("state"));
	}

	public int getProgress() {
		return row.getInt("progress");
	}

	public String getMessage() {
		return row.getString("message");
	}
}
