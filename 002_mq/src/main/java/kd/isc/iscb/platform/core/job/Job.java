package kd.isc.iscb.platform.core.job;

/**
 * 后台作业：由 JobEngine 在后台线程执行，进度与结果记在 isc_job_inst。同一属主同时只运行一个。
 */
public abstract class Job {
	private final String title;
	private final long ownerId;
	volatile long id;
	volatile boolean cancelled;

	protected Job(String title, long ownerId) {
		this.title = title;
		this.ownerId = ownerId;
	}

	public String getTitle() {
		return title;
	}

	public long getOwnerId() {
		return ownerId;
	}

	protected boolean isCancelled() {
		return cancelled;
	}

	/** Records how far the job is (0-100) and what it does now. */
	protected void progress(int percent, String message) {
		JobEngine.progress(id, percent, message);
	}

	/** Does the work; what it returns is the job's closing message. */
	protected abstract String run() throws Exception;
}
