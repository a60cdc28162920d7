/*
 * Drives a tree-list page of script examples. Hyperlink clicks open the selected record in the
 * isc_script_example form instead of the default handling, and tree node clicks store a node's id
 * in the page cache under "groupid". The new, edit and delete buttons are hidden after toolbar
 * setup and again after data binding. After an operation, its key chooses one of three actions:
 * export to zip, open the import form, or run a job that reloads preset script templates from a
 * jar resource path. A large zip export handed to a background job returns through closedCallBack
 * under the iscExportTaskCloseCallBack action id.
 */
package kd.isc.iscb.formplugin.tools.scriptexample;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.isc.iscb.formplugin.util.ExportUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.imp.JarResourceImportJob;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.util.dt.D;

/**
 * 脚本管理列表
 *
 */
public class ScriptExampleManageListPlugin extends AbstractTreeListPlugin implements IConfirmCallBack, TreeNodeClickListener {

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {

		// Cancelling stops the list's default hyperlink navigation, so only the form opened below
		// is shown.
		args.setCancel(true);
		Object selectedId = ((BillList) args.getHyperLinkClickEvent().getSource()) .getCurrentSelectedRowInfo().getPrimaryKeyValue();
		// 打开表单
		FormOpener.showView(this, "isc_script_example", selectedId);

	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// The control may be absent from this form layout, so the listener is registered only when
		// it is found.
		TreeView treeView = getView().getControl("treeview");
		if (treeView != null) {
			treeView.addTreeNodeClickListener(this);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);

		String operationKey = evt.getOperateKey();
		AbstractOperate operate = (AbstractOperate) evt.getSource();
		String entityId = operate.getEntityId();

		if ("exportscript".equals(operationKey)) {
			ExportUtil.exportZip(this, evt, entityId);
		} else if ("importscript".equals(operationKey)) {
			FormOpener.openImportForm(this, getView(), entityId);
		} else if ("updatepresetscript".equals(operationKey)) {
			JarResourceImportJob job = new JarResourceImportJob(ResManager.loadKDString("更新预置脚本片段模板", "ScriptExampleManageListPlugin_1", "isc-iscb-platform-formplugin"), "isc/iscb/scriptexample");
			// Jobs are looked up by the new job's owner id; if one already exists, it is reopened
			// rather than starting a second import of the same templates.
			List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(job.getOwnerId());
			if (jobs.isEmpty()) {
				FormOpener.startJob(this, job);
			} else {
				FormOpener.reopenJob(this, jobs.get(0).getId(), job.getTitle());
			}
		}

	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Hidden here as well as in initTreeToolbar, so the buttons also stay hidden once data has
		// been bound.
		getView().setVisible(false, "btnnew", "btnedit", "btndel");
	}

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		TreeNodeClickListener.super.treeNodeClick(evt);
		// Only a node whose parent id passes this non-null check is cached; otherwise the
		// previously stored groupid stays in place.
		if (D.s(evt.getParentNodeId()) != null) {
			getView().getPageCache().put("groupid", D.s(evt.getNodeId()));
		}
	}

	@Override
	public void initTreeToolbar(EventObject e) {
		super.initTreeToolbar(e);
		getView().setVisible(false, "btnnew", "btnedit", "btndel");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);

		// Matches the action id that ExportUtil.dispatch attaches to its job form, so exports of
		// more than 20 records end by opening the download.
		if (StringUtils.equals(evt.getActionId(), "iscExportTaskCloseCallBack")) {
			ExportUtil.iscExportTaskCallBack(this, evt.getReturnData());
		}
	}

}
