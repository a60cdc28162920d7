/*
 * Manages the backup task list. When the list is created it hides pull in production and opens the
 * isc_res_backup_git_cfg dialog for users holding role ISC_Role_002 if no such config record
 * exists. Push requires exactly one selected task; a successful push opens the compare dialog for
 * that task, and its close callback refreshes the list. Row clicks show or hide push and delete
 * according to the selected task's bill status, and refresh shows both again.
 */
package kd.isc.iscb.formplugin.resource.backup;

import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.resource.backup.GitlabNetUtil;
import kd.isc.iscb.platform.core.resource.backup.PushJob;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.misc.SystemContext;

public class BackupTaskListPlugin extends AbstractListPlugin {
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		if (SystemContext.isProcEnv()) {
			// 生产环境不允许拉取
			getView().setVisible(Boolean.FALSE, "pull");
		}
		DynamicObject config = BusinessDataServiceHelper.loadSingle("isc_res_backup_git_cfg", new QFilter[0]);
		// The role check and the missing-record check must both hold; once a config record exists
		// the dialog is never forced open.
		List<Long> adminUserIds = PermissionServiceHelper.getUsersByRoleNum("ISC_Role_002");
		// 是否有资源管理员权限？ 且配置记录不存在
		if (adminUserIds.contains(RequestContext.get().getCurrUserId()) && config == null) {
			FormShowParameter p = new FormShowParameter();
			p.setFormId("isc_res_backup_git_cfg");
			p.getOpenStyle().setShowType(ShowType.Modal);
			getView().showForm(p);
		}
	}
	
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate oper = (AbstractOperate) args.getSource();
		String key = oper.getOperateKey();
		if ("push".equals(key)) {
			ListSelectedRowCollection collection = args.getListSelectedData();
			// Example: selecting 0 or 2 tasks cancels the push with a tip, so a successful push
			// always involves a single task.
			if (collection.size() != 1) {
				String tips = ResManager.loadKDString("只能选择一条数据进行推送", "BackupTaskListPlugin_1", "isc-iscb-platform-formplugin", new Object[0]);
				getView().showTipNotification(tips);
				args.setCancel(Boolean.TRUE);
			}
		}
	}

	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String key = args.getOperateKey();
		if ("pull".equals(key)) {
			pull();
		} else if ("push".equals(key)) {
			if (args.getOperationResult().isSuccess()) {
				// The first success pk is the single task let through by beforeDoOperation, and
				// its value is passed to the compare form as taskId.
				Object pk = args.getOperationResult().getSuccessPkIds().get(0);
				openCompare(D.l(pk));
			}
		} else if ("refresh".equals(key)) {
			// 刷新时将【推送】【删除】按钮显示
			getView().setVisible(Boolean.TRUE, "push", "delete");
		} else if ("git_config".equals(key)) {
			FormShowParameter p = new FormShowParameter();
			p.setFormId("isc_res_backup_git_cfg");
			p.getOpenStyle().setShowType(ShowType.Modal);
			getView().showForm(p);
		}
	}
	
	private void openCompare(long taskId) {
		FormShowParameter p = new FormShowParameter();
		p.setFormId("isc_res_backup_compare");
		p.setCustomParam("taskId", taskId);
		p.getOpenStyle().setShowType(ShowType.Modal);
		// opencompare is the only close callback registered here; when it fires, closedCallBack
		// triggers a refresh so changes made in the compare dialog show in the list.
		p.setCloseCallBack(new CloseCallBack(this, "opencompare"));
		getView().showForm(p);
	}
	
	/*
	 * 拉取资源
	 */
	private void pull() {
		// 资源云校验项
		try {
			// Querying one entry of the data center catalog path serves as a precheck: if it
			// throws, the error is shown and the resource cloud dialog does not open.
			GitlabNetUtil.queryRepositoryTree(GitlabNetUtil.createDataCenterCatalogPath(), 1, 1);
			FormShowParameter p = new FormShowParameter();
			p.setFormId("isc_res_backup_res_cloud");
			p.getOpenStyle().setShowType(ShowType.Modal);
			getView().showForm(p);
		} catch (Throwable t) {
			FormOpener.showErrorMessage(getView(), t);
		}
	}
	
	@Override
	public void listRowClick(ListRowClickEvent evt) {
			ListSelectedRowCollection selectedRows = evt.getListSelectedRowCollection();
			 // 选中数据为空，默认可推送可删除
			if(selectedRows.isEmpty()){
				getView().setVisible(Boolean.TRUE, "push","delete");
			}else{
				// Only the first selected row's status is read, even when several rows are
				// selected.
				String billStatus = selectedRows.get(0).getBillStatus();
				//选中数据状态为新建，则可推送可删除
				if(PushJob.BillStatus.A.name().equals(billStatus)){
					getView().setVisible(Boolean.TRUE, "push","delete");
				}else if(PushJob.BillStatus.B.name().equals(billStatus)){
					//选中数据状态为已推送，则可删除不可推送
					getView().setVisible(Boolean.TRUE, "delete");
					getView().setVisible(Boolean.FALSE, "push");
				}else{
					// Any status other than A or B hides both buttons until another row click or a
					// refresh shows them again.
					getView().setVisible(Boolean.FALSE, "push","delete");
				}
			}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		// Any callback that arrives triggers the refresh operation, and afterDoOperation then
		// shows push and delete again.
		super.closedCallBack(evt);
		// 刷新列表
		getView().invokeOperation("refresh");
	}

}
