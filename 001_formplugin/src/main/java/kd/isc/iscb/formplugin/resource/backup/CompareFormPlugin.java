/*
 * Shows a grid for one backup task, passed in as custom param taskId, comparing each of its
 * resources against GitlabNetUtil.exists and marking each row cover in red or new in green.
 * Clicking a compare_column cell opens a local-versus-remote comparison for that row. A successful
 * push operation starts a PushJob for the task, or reopens the task's existing job, and any close
 * callback closes this form too.
 */
package kd.isc.iscb.formplugin.resource.backup;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.resource.backup.GitlabNetUtil;
import kd.isc.iscb.platform.core.resource.backup.PushJob;
import kd.isc.iscb.util.misc.Json;

public class CompareFormPlugin extends AbstractFormPlugin implements CellClickListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		EntryGrid entryGrid = this.getControl("entryentity");
		entryGrid.addCellClickListener(this);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		long taskId = getView().getFormShowParameter().getCustomParam("taskId");
		DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "isc_res_backup_task", "entryentity.res_type,entryentity.res_number,,entryentity.res_name,,entryentity.res_pk,,entryentity.res_time");
		DynamicObjectCollection resources = task.getDynamicObjectCollection("entryentity");
		DynamicObjectCollection entryentity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
		// Clearing first makes each bind rebuild the grid instead of appending to earlier rows,
		// and it keeps row indexes aligned with the styles list.
		entryentity.clear();
		List<CellStyle> styles = new ArrayList<CellStyle>(resources.size());
		int i = 0;
		for (DynamicObject res : resources) {
			DynamicObject row = entryentity.addNew();
			row.set("res_type", res.get("res_type"));
			row.set("number", res.get("res_number"));
			row.set("name", res.get("res_name"));
			row.set("pk", res.get("res_pk"));
			row.set("res_time", res.get("res_time"));
			// One existence check per resource decides both the mode value and its colour: an
			// existing resource gets cover in red, and a missing one gets new in green.
			boolean exists = GitlabNetUtil.exists(res.getString("res_type.number"), res.getString("res_pk"));
			row.set("mode", exists ? "cover" : "new");
			
			CellStyle cellStyle = new CellStyle();
			// i is the index of the row just added; for example, the third resource is styled at
			// row 2.
			cellStyle.setRow(i++);
			cellStyle.setFieldKey("mode");
			cellStyle.setForeColor(exists ? "red" : "green");
			styles.add(cellStyle);
		}
		EntryGrid grid = getView().getControl("entryentity");
		grid.setCellStyle(styles);
		getView().updateView("entryentity");
	}

	public void cellDoubleClick(CellClickEvent cellClickEvent) {
		
	}

	public void cellClick(CellClickEvent evt) {
		String fieldKey = evt.getFieldKey();
		if ("compare_column".equals(fieldKey)) {
			doCompare(evt);
		}
	}
	
	private void doCompare(CellClickEvent evt) {
		DynamicObjectCollection entryentity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
		DynamicObject row = entryentity.get(evt.getRow());
		// evt.getRow() indexes the entries built in afterBindData; res_type.id and pk identify the
		// resource to compare.
		String entity = row.getString("res_type.id");
		String pk = row.getString("pk");
		Util.showCompareLocalAndGit(this, entity, pk);
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		if ("push".equals(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
			// The task id comes from the same custom param used when binding, so the job works on
			// the task shown.
			long taskId = getView().getFormShowParameter().getCustomParam("taskId");
			startPushJob(taskId);
		}
	}
	
	private void startPushJob(long taskId) {
		// Jobs are looked up with the task id as owner; if any exist, the first is reopened, so a
		// second PushJob is not started for the same task.
		List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(taskId);
		String title = String.format(ResManager.loadKDString("解析资源并备份", "CompareFormPlugin_4", "isc-iscb-platform-formplugin", new Object[0]));
		Map<String, Object> param = new HashMap<String, Object>(3);
		param.put("taskId", Long.valueOf(taskId));
		// The map carries taskId and the entered remark; it is serialised to JSON for a new
		// PushJob and is also passed to the opener in both branches.
		param.put("remark", getModel().getValue("remark"));
		if (jobs.isEmpty()) {
			Job job = new PushJob(title, Json.toString(param));
			FormOpener.startJob(CompareFormPlugin.this, job, "started", param);
		} else {
			JobInfo jobInfo = jobs.get(0);
			FormOpener.reopenJob(this, jobInfo.getId(), jobInfo.getTitle(), "started", param);
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		// Whatever child form reports back through a close callback, this compare form then closes
		// itself, which fires the list's opencompare callback and refreshes the list.
		getView().close();
	}
}
