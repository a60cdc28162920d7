// Stand-in for the host (kd.bos): the scheduler's progress form. The stand-in runs the job's task in
// this process, prints what the form shows, then closes it: the close callback gets
// {"taskinfo": TaskInfo as JSON}.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public class JobForm {
	public static void dispatch(JobFormInfo info, IFormView view) {
		JobInfo job = info.getJobInfo();
		Host.print("job " + job.getName() + " \"" + info.getCaption() + "\"");
		TaskInfo task = new TaskInfo();
		task.setId(UUID.randomUUID().toString());
		task.setJobId(job.getId());
		try {
			if (info.getClickClassName() != null && !JobFormClick.class.isAssignableFrom(Class.forName(info.getClickClassName()))) {
				throw new IllegalArgumentException("not a job form click class: " + info.getClickClassName());
			}
			AbstractTask t = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
			task.setData(t.execute(job.getParams()));
			task.setStatus(TaskInfo.COMPLETED);
		} catch (ReflectiveOperationException | RuntimeException e) {
			task.setStatus(TaskInfo.FAILED);
			view.showErrorNotification(String.valueOf(e.getMessage()));
		}
		Host.print("job " + task.getStatus() + (task.getData() == null ? "" : " " + task.getData()));
		CloseCallBack back = info.getCloseCallBack();
		if (back != null && back.getPlugin() != null) {
			Map<String, Object> result = new HashMap<>();
			result.put("taskinfo", SerializationUtils.toJsonString(task));
			((AbstractFormPlugin) back.getPlugin()).closedCallBack(new ClosedCallBackEvent(view, back.getActionId(), result));
		}
	}
}
