/*
 * Waits for the job named by the job_id custom parameter, shows how it ended, and returns the
 * opener's return_param with the job's id and state added.
 */
package kd.isc.iscb.formplugin.util;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.job.JobState;
import kd.isc.iscb.util.dt.D;

/**
 * 作业进度 isc_job_progress（参数 job_id，可有 return_param）：显示作业的进度，直到它结束（至多等一分钟），结果
 * （return_param 的各项加上 job_id、state）返回给打开者。
 */
public class JobProgressFormPlugin extends AbstractFormPlugin {
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		long jobId = D.l(getView().getFormShowParameter().getCustomParam("job_id"));
		// Waits at most 60000 ms, one minute, for the job; a null result is reported as no such
		// job, and then nothing goes back to the parent.
		JobInfo job = JobEngine.await(jobId, 60000);
		if (job == null) {
			getView().showErrorNotification("作业不存在：" + jobId);
			return;
		}
		String text = job.getTitle() + "：" + job.getState() + " " + job.getProgress() + "% " + D.s(job.getMessage());
		if (job.getState() == JobState.SUCCESS) {
			getView().showSuccessNotification(text);
		} else {
			getView().showTipNotification(text);
		}
		Map<String, Object> returnParam = getView().getFormShowParameter().getCustomParam("return_param");
		// Copies the map so the show parameter's own map stays as it was; job_id and state
		// overwrite keys of the same name, e.g. {row=2} becomes {row=2, job_id=5, state=SUCCESS}.
		Map<String, Object> result = returnParam == null ? new HashMap<>() : new HashMap<>(returnParam);
		result.put("job_id", jobId);
		result.put("state", job.getState().name());
		getView().returnDataToParent(result);
	}
}
