// Stand-in for the host (kd.bos): a job for the scheduler: which task class runs, with what params.
package kd.bos.schedule.api;

import java.util.Map;

public class JobInfo {
	private String appId;
	private JobType jobType;
	private String name;
	private String id;
	private String taskClassname;
	private Map<String, Object> params;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public JobType getJobType() {
		return jobType;
	}

	public void setJobType(JobType jobType) {
		this.jobType = jobType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTaskClassname() {
		return taskClassname;
	}

	public void setTaskClassname(String taskClassname) {
		this.taskClassname = taskClassname;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}
}
