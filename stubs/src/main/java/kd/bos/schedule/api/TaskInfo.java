// Stand-in for the host (kd.bos): the state of one run of a job, and the data its task left (JSON text).
package kd.bos.schedule.api;

public class TaskInfo {
	public static final String COMPLETED = "COMPLETED";
	public static final String FAILED = "FAILED";
	private String id;
	private String jobId;
	private String status;
	private String data;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	/** The task ran to its end (a failed task did not). */
	public boolean isTaskEnd() {
		return COMPLETED.equals(status);
	}
}
