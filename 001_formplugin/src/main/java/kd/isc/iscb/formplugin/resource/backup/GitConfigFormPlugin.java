/*
 * Edits the single Git backup configuration stored in entity isc_res_backup_git_cfg. On new data
 * it loads any existing record into the form and switches the view to edit status. Whenever
 * domain, project_id or private_token change, it clears and refills the branch combo and project
 * name by querying GitLab. A successful "save2" operation only raises a Yes/No prompt. The record
 * is written in the confirm callback, which then posts a Readme file to the data center's catalog
 * path using the form's current field values.
 */
package kd.isc.iscb.formplugin.resource.backup;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.resource.backup.Branch;
import kd.isc.iscb.platform.core.resource.backup.GitlabNetUtil;
import kd.isc.iscb.platform.core.resource.backup.GitlabParam;
import kd.isc.iscb.platform.core.resource.backup.Project;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class GitConfigFormPlugin extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The empty filter array does not narrow the lookup; a null result leaves the form as a
		// blank new entry with no id.
		DynamicObject cfg = BusinessDataServiceHelper.loadSingle("isc_res_backup_git_cfg",
				new QFilter[0]);
		if (cfg != null) {
			// 如果有数据，设置为编辑状态
			getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
			// The status change is cached on the show parameter so that later requests of this
			// view still see edit status.
			getView().cacheFormShowParameter();
			DynamicObject object = getModel().getDataEntity(true);
			object.set("id", cfg.getPkValue());
			object.set("domain", cfg.get("domain"));
			object.set("project_id", cfg.get("project_id"));
			object.set("project_name", cfg.get("project_name"));
			object.set("private_token", cfg.get("private_token"));
			// 字符型需要更新一下
			updateBranches();
			// The stored branch must be set after updateBranches, because that call resets branch
			// to an empty string and may select GitLab's default branch, which would overwrite the
			// saved choice.
			object.set("branch", cfg.get("branch"));
			getView().updateView();
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String key = args.getOperateKey();
		// The prompt appears only when save2 succeeded; a failed operation shows nothing here.
		if ("save2".equals(key) && args.getOperationResult().isSuccess()) {
			// 重新配置后，弹出提醒框
			String tips = ResManager.loadKDString(
					"修改git配置后，数据备份将按照您配置的地址推送和拉取，确认要继续保存吗？", "GitConfigFormPlugin_2",
					"isc-iscb-platform-formplugin", new Object[] {});
			// The callback id "save2" is the key that confirmCallBack matches, so the two strings
			// must stay equal.
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("save2", this);
			getView().showConfirm(tips, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
		}
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		if ("save2".equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
			DynamicObject object = getModel().getDataEntity(true);
			long id = D.l(getModel().getValue("id"));
			// An id of 0 means the record was never stored, so a new id is generated and
			// saveOperate inserts it; otherwise update writes the loaded row.
			if (id == 0) {
				// 新增时生成ID
				object.set("id", IDService.get().genLongId());
				SaveServiceHelper.saveOperate("isc_res_backup_git_cfg", new DynamicObject[] { object });
			} else {
				SaveServiceHelper.update(object);
			}
			// 保存成功后立即创建架构目录的Readme文件
			createReadmeForDataCenter();
			getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "GitConfigFormPlugin_3",
					"isc-iscb-platform-formplugin", new Object[] {}));
		}
	}

	/**
	 * 创建本数据中心的架构readme
	 */
	private void createReadmeForDataCenter() {
		String fullpath = GitlabNetUtil.createDataCenterCatalogPath() + "Readme.md";
		RequestContext rc = RequestContext.get();
		Account dataCenter = AccountUtils.getAccountById(rc.getAccountId());
		// The placeholders %1$s, %2$s and %3$s take the tenant id, the account id and the account
		// number, in that order.
		String content = String.format(ResManager.loadKDString(
				"当前目录存储此数据中心的集成云备份资源。租户ID：%1$s。数据中心ID：%2$s。数据中心编码：%3$s。", "GitConfigFormPlugin_1",
				"isc-iscb-platform-formplugin", new Object[] {}), rc.getTenantId(), rc.getAccountId(),
				dataCenter.getAccountNumber());
		// Unlike the three-argument form used when listing branches, this one also carries the
		// selected branch, which is passed to postFile.
		GitlabParam param = new GitlabParam(D.s(this.getModel().getValue("domain")),
				D.s(this.getModel().getValue("project_id")), D.s(this.getModel().getValue("private_token")),
				D.s(this.getModel().getValue("branch")));
		GitlabNetUtil.postFile(fullpath, content, param, "Create Readme File");
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		// Only the three connection fields trigger a refresh, so the branch and project_name
		// values that updateBranches sets do not start another refresh.
		if ("domain".equals(key) || "project_id".equals(key) || "private_token".equals(key)) {
			updateBranches();
		}
	}

	/**
	 * 更新分支下拉列表并选择默认分支
	 */
	private void updateBranches() {
		try {
			// 访问GIT更新下拉列表并尝试选择默认分支
			getBranchesAndFill();
		} catch (Exception ex) {
			// Connection or query errors are shown to the user instead of propagating, and the
			// combo stays empty because it was cleared first.
			FormOpener.showErrorMessage(getView(), ex);
		}
	}

	/**
	 * 获取分支并填充
	 */
	private void getBranchesAndFill() {
		ComboEdit comboEdit = this.getControl("branch");
		// The combo, branch and project name are reset first, so values from the previous
		// repository do not remain when the inputs are incomplete or the query fails.
		comboEdit.setComboItems(new ArrayList<ComboItem>());
		// 设置主分支为空
		getModel().setValue("branch", "");
		// 项目名称为空
		getModel().setValue("project_name", "");

		String domain = D.s(this.getModel().getValue("domain"));
		String projectId = D.s(this.getModel().getValue("project_id"));
		String privateToken = D.s(this.getModel().getValue("private_token"));
		if (StringUtil.isEmpty(domain) || StringUtil.isEmpty(projectId) || StringUtil.isEmpty(privateToken)) {
			// 不全
			return;
		}
		GitlabParam param = new GitlabParam(domain, projectId, privateToken);
		List<Branch> branches = GitlabNetUtil.queryProjectBranches(param);
		List<ComboItem> comboItems = new ArrayList<ComboItem>(branches.size());
		for (Branch branch : branches) {
			String name = branch.getName();
			// The default branch gets the localized tag appended to its caption only, and its
			// value stays the plain name. For example, a default "main" is shown with the tag, yet
			// branch is set to "main". If no branch is flagged as default, branch stays empty.
			if (branch.isDefault()) {
				// 如果是默认分支
				String defaultTag = ResManager.loadKDString("(默认)", "GitConfigFormPlugin_0",
						"isc-iscb-platform-formplugin", new Object[] {});
				name = name + defaultTag;
				getModel().setValue("branch", branch.getName());
			}

			ComboItem item = new ComboItem();
			item.setCaption(new LocaleString(name));
			item.setValue(branch.getName());
			comboItems.add(item);
		}
		comboEdit.setComboItems(comboItems);
		
		// 查询项目名称
		Project project = GitlabNetUtil.querySingleProject(param);
		getModel().setValue("project_name", project.getName());
	}
}
