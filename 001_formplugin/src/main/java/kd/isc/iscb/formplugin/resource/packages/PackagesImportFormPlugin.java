/*
 * Backs the resource-package import form, keeping the parse_zip button in step with the bill's
 * progress and its attachments, and running parsing as a background job. On bind, parsing is
 * allowed only when progress is READY and at least one attachment exists; uploads and removals
 * re-check the attachment list. The parse operation starts one ImportPackagesParseJob per bill id,
 * or reopens the existing job's dialog, and when that dialog or an import dialog closes the form
 * is refreshed.
 */
package kd.isc.iscb.formplugin.resource.packages;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.resource.packages.ImportPackagesParseJob;
import kd.isc.iscb.util.dt.D;

/**
 * 集成资源包导入表单
 */
public class PackagesImportFormPlugin extends AbstractFormPlugin implements UploadListener {

	/**
	 * Registering as upload listener is what makes afterUpload and afterRemove fire for the
	 * attachment panel.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		AttachmentPanel attachmentPanel = getView().getControl("attachmentpanel");
		attachmentPanel.addUploadListener(this);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// The parse button is enabled only for a READY bill with attachments.
		String progress = D.s(getModel().getValue("progress"));
		setButtonParse(progress);
	}

	private void setButtonParse(String progress) {
		boolean isParseable = "READY".equals(progress) && !((AttachmentPanel) getView().getControl("attachmentpanel")).getAttachmentData().isEmpty();
		getView().setEnable(isParseable, "parse_zip");
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		if ("parse_zip".equals(e.getOperateKey())) {
			startParsingFiles();
		}
	}

	private void startParsingFiles() {
		IDataModel model = getModel();
		long id = D.l(model.getValue("id"));
		// Jobs are looked up by this bill's id as owner, so a second click while a job exists
		// reopens it instead of starting another parse.
		List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(id);
		if (jobs.isEmpty()) {
			Job job = new ImportPackagesParseJob(id,
					String.format(ResManager.loadKDString("解析资源包，批号：%s",
							"PackagesImportFormPlugin_1", "isc-iscb-platform-formplugin"),
							model.getValue("billno"))
					);
			// The action id parsed routes the job dialog's close back into closedCallBack.
			FormOpener.startJob(this, job, "parsed");
		} else {
			JobInfo jobInfo = jobs.get(0);
			FormOpener.reopenJob(this, jobInfo.getId(), jobInfo.getTitle(), "parsed");
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String action = evt.getActionId();
		// A refresh reloads the bill, so progress and the parse button reflect what the job
		// changed.
		if ("parsed".equals(action) || "imported".equals(action)) {
			getView().invokeOperation("refresh");
		}
	}

	/**
	 * Unlike setButtonParse, this checks only whether attachments exist and does not look at
	 * progress.
	 */
	private void setParseBtnByResIsEmpty() {
		AttachmentPanel attachmentPanel = getView().getControl("attachmentpanel");
		List<Map<String, Object>> list = attachmentPanel.getAttachmentData();
		getView().setEnable(!list.isEmpty(), "parse_zip");
	}

	@Override
	public void afterUpload(UploadEvent evt) {
		setParseBtnByResIsEmpty();

	}

	@Override
	public void afterRemove(UploadEvent evt) {
		setParseBtnByResIsEmpty();
	}

}
