package kd.isc.iscb.formplugin.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 打开表单、单据与列表的工具类。
 */
public class FormOpener {
	/** Opens the record in a new tab for viewing. */
	public static void showTabView(AbstractFormPlugin plugin, String formId, Object pk) {
		showBill(plugin, formId, pk, OperationStatus.VIEW, ShowType.MainNewTabPage, null);
	}

	/** Cancels the list's default opening and opens the clicked row in a new tab. */
	public static void showTabView(AbstractFormPlugin plugin, String formId, HyperLinkClickArgs args) {
		args.setCancel(true);
		BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
		showTabView(plugin, formId, list.getCurrentSelectedRowInfo().getPrimaryKeyValue());
	}

	/** Opens the record for viewing in a dialog. */
	public static void showView(AbstractFormPlugin plugin, String formId, Object pk) {
		showBill(plugin, formId, pk, OperationStatus.VIEW, ShowType.Modal, null);
	}

	/** Opens a new record of the entity in a tab, with the params. */
	public static void showAddNew(AbstractFormPlugin plugin, String entity, Map<String, Object> params) {
		showBill(plugin, entity, null, OperationStatus.ADDNEW, ShowType.MainNewTabPage, params);
	}

	/** Opens a new record of the bill in a tab of the parent view; when it closes, the plug-in hears "close_current_win". */
	public static void addNewByParent(AbstractFormPlugin plugin, String formId, Map<String, Object> params, IFormView parentView) {
		BillShowParameter p = bill(formId, null, OperationStatus.ADDNEW, ShowType.MainNewTabPage, params);
		p.setCloseCallBack(new CloseCallBack(plugin, "close_current_win"));
		parentView.showForm(p);
	}

	/** Opens the record (a new one for a null pk) in a tab, with the params; on closing, the plug-in hears actionId (none when it is empty). */
	public static void showTabBill(AbstractFormPlugin plugin, String formId, Object pk, Map<String, Object> params, String actionId) {
		BillShowParameter p = bill(formId, pk, pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT, ShowType.MainNewTabPage, params);
		if (actionId != null && !actionId.isEmpty()) {
			p.setCloseCallBack(new CloseCallBack(plugin, actionId));
		}
		plugin.getView().showForm(p);
	}

	/** Opens the entity's list in a new tab, limited by the filter. */
	public static void showList(AbstractFormPlugin plugin, String entity, QFilter filter) {
		openExistedBillList(plugin, entity, Collections.singletonList(filter));
	}

	private static void showBill(AbstractFormPlugin plugin, String formId, Object pk, OperationStatus status, ShowType showType, Map<String, Object> params) {
		plugin.getView().showForm(bill(formId, pk, status, showType, params));
	}

	private static BillShowParameter bill(String formId, Object pk, OperationStatus status, ShowType showType, Map<String, Object> params) {
		BillShowParameter p = new BillShowParameter();
		p.setFormId(formId);
		p.setPkId(pk);
		p.setStatus(status);
		if (params != null) {
			p.getCustomParams().putAll(params);
		}
		p.getOpenStyle().setShowType(showType);
		return p;
	}

	/** Opens a modal form; on closing, the plug-in hears actionId (none when it is empty). */
	public static void showForm(AbstractFormPlugin plugin, String formId, String caption, Map<String, Object> params, String actionId) {
		showModalForm(plugin, formId, caption, params, actionId);
	}

	/** The pk the operation ran on: the list's focused row, or the form's record; null for none. */
	public static Object getSelectedId(AbstractFormPlugin plugin, AfterDoOperationEventArgs evt) {
		BillList list = plugin.getView().getControl("billlistap");
		if (list != null) {
			return list.getCurrentSelectedRowInfo() == null ? null : list.getCurrentSelectedRowInfo().getPrimaryKeyValue();
		}
		Object pk = plugin.getModel().getDataEntity().getPkValue();
		return pk == null || Long.valueOf(0).equals(pk) ? null : pk;
	}

	/** The two rows selected on the list, in the order selected; with another count a tip and null. */
	public static Pair<Object, Object> getSelectedTwins(AbstractFormPlugin plugin, AfterDoOperationEventArgs evt) {
		ListSelectedRowCollection rows = ((BillList) plugin.getView().getControl("billlistap")).getSelectedRows();
		if (rows.size() != 2) {
			plugin.getView().showTipNotification(ResManager.loadKDString("请选择两条记录。", "FormOpener_1", "isc-iscb-platform-formplugin"));
			return null;
		}
		return new Pair<>(rows.get(0).getPrimaryKeyValue(), rows.get(1).getPrimaryKeyValue());
	}

	public static void showErrorMessage(IFormView view, Throwable e) {
		showErrorMessage(view, StringUtil.getMessage(e), ShowStackTraceUtil.getErrorMsg(e));
	}

	public static void showErrorMessage(IFormView view, String title, String detail) {
		view.showMessage(title, detail, MessageTypes.Default);
	}

	/** Opens a modal form; on closing, the plug-in hears actionId. */
	public static void showModalForm(AbstractFormPlugin plugin, String formId, String caption, Map<String, Object> params, String actionId) {
		show(plugin, formId, caption, params, actionId, ShowType.Modal);
	}

	private static void show(AbstractFormPlugin plugin, String formId, String caption, Map<String, Object> params, String actionId, ShowType showType) {
		FormShowParameter p = new FormShowParameter();
		p.setFormId(formId);
		p.setCaption(caption);
		if (params != null) {
			p.getCustomParams().putAll(params);
		}
		p.getOpenStyle().setShowType(showType);
		if (actionId != null && !actionId.isEmpty()) {
			p.setCloseCallBack(new CloseCallBack(plugin, actionId));
		}
		plugin.getView().showForm(p);
	}

	/** Opens the entity's list as a lookup (F7) dialog; the selected rows come back to actionId. */
	public static void showF7(AbstractFormPlugin plugin, String entity, String actionId, boolean multi) {
		showF7(plugin, entity, actionId, multi, false);
	}

	/** The same; with onlyEnabled, only records whose enable is "1" are offered. */
	public static void showF7(AbstractFormPlugin plugin, String entity, String actionId, boolean multi, boolean onlyEnabled) {
		boolean filtered = onlyEnabled && EntityMetadataCache.getDataEntityType(entity).getProperty("enable") != null;
		showF7(plugin, entity, filtered ? new QFilter[] { new QFilter("enable", "=", "1") } : new QFilter[0], actionId, multi);
	}

	/** The same, offering only the records that meet the filters. */
	public static void showF7(AbstractFormPlugin plugin, String entity, QFilter[] filters, String actionId, boolean multi) {
		ListShowParameter p = new ListShowParameter();
		p.setBillFormId(entity);
		p.setFormId("bos_listf7");
		p.setLookUp(true);
		p.setMultiSelect(multi);
		p.getOpenStyle().setShowType(ShowType.Modal);
		p.getListFilterParameter().setQFilters(List.of(filters));
		p.setCloseCallBack(new CloseCallBack(plugin, actionId));
		plugin.getView().showForm(p);
	}

	/** Opens the entity's list in a new tab, with the filters (none when null). */
	public static void openExistedBillList(AbstractFormPlugin plugin, String entity, List<QFilter> filters) {
		openBillList(plugin, entity, filters, null);
	}

	/** The same with a caption. */
	public static void openBillList(AbstractFormPlugin plugin, String entity, List<QFilter> filters, String caption) {
		ListShowParameter p = new ListShowParameter();
		p.setBillFormId(entity);
		p.setFormId("bos_list");
		p.setCaption(caption);
		if (filters != null) {
			p.getListFilterParameter().setQFilters(filters);
		}
		p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		plugin.getView().showForm(p);
	}

	public static void openBillList(AbstractFormPlugin plugin, String entity, List<QFilter> filters) {
		openExistedBillList(plugin, entity, filters);
	}

	/** Opens the entity's list in a new tab, limited to the records whose field is the operation's selected record. */
	public static void showList(AbstractFormPlugin plugin, String entity, String field, AfterDoOperationEventArgs evt) {
		Object pk = getSelectedId(plugin, evt);
		if (pk != null) {
			openBillList(plugin, entity, Collections.singletonList(new QFilter(field, "=", pk)));
		}
	}

	/** Opens a form in a new tab; on closing, the plug-in hears actionId (none when it is empty). */
	public static void showTabForm(AbstractFormPlugin plugin, String formId, String caption, Map<String, Object> params, String actionId) {
		show(plugin, formId, caption, params, actionId, ShowType.MainNewTabPage);
	}

	/** Opens a modal form with no close callback. */
	public static void showForm(AbstractFormPlugin plugin, String formId, Map<String, Object> params) {
		showModalForm(plugin, formId, null, params, null);
	}

	/**
	 * Opens the diff view isc_diff_comp of two versions of a record of the entity: A and B with their
	 * captions.
	 */
	public static void showDiffComp(AbstractFormPlugin plugin, String entity, Map<String, Object> a, String captionA, Map<String, Object> b, String captionB) {
		Map<String, Object> params = new HashMap<>();
		params.put("A", a);
		params.put("B", b);
		params.put("A_caption", captionA);
		params.put("B_caption", captionB);
		params.put("entity", entity);
		showForm(plugin, "isc_diff_comp", params);
	}

	/** Opens a form in a new tab of the current app. */
	public static void showAppIdTabForm(AbstractFormPlugin plugin, String formId, String caption, Map<String, Object> params) {
		FormShowParameter p = new FormShowParameter();
		p.setFormId(formId);
		p.setCaption(caption);
		p.setAppId(plugin.getView().getFormShowParameter().getServiceAppId());
		p.getCustomParams().putAll(params);
		p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		plugin.getView().showForm(p);
	}

	public static void showMessage(AbstractFormPlugin plugin, String title, String message) {
		plugin.getView().showMessage(title, message, MessageTypes.Default);
	}

	/** Starts the job in the background and shows its progress. */
	public static void startJob(AbstractFormPlugin plugin, Job job) {
		startJob(plugin, job, null);
	}

	public static void startJob(AbstractFormPlugin plugin, Job job, String actionId) {
		reopenJob(plugin, JobEngine.start(job), job.getTitle(), actionId);
	}

	/** The same; closing the progress form hands returnParam back to actionId with the job's state. */
	public static void startJob(AbstractFormPlugin plugin, Job job, String actionId, Map<String, Object> returnParam) {
		reopenJob(plugin, JobEngine.start(job), job.getTitle(), actionId, returnParam);
	}

	/** Shows the progress of a job started before. */
	public static void reopenJob(AbstractFormPlugin plugin, long jobId, String title) {
		reopenJob(plugin, jobId, title, null);
	}

	public static void reopenJob(AbstractFormPlugin plugin, long jobId, String title, String actionId) {
		reopenJob(plugin, jobId, title, actionId, null);
	}

	public static void reopenJob(AbstractFormPlugin plugin, long jobId, String title, String actionId, Map<String, Object> returnParam) {
		Map<String, Object> params = new HashMap<>();
		params.put("job_id", jobId);
		if (returnParam != null) {
			params.put("return_param", returnParam);
		}
		showModalForm(plugin, "isc_job_progress", title, params, actionId);
	}

	/** Opens the import form for .dts files of the entity; on closing, the plug-in hears "importschema". */
	public static void openImportForm(AbstractFormPlugin plugin, IFormView view, String entity) {
		Map<String, Object> params = new HashMap<>();
		params.put("entity", entity);
		showModalForm(plugin, "isc_dts_imp", ResManager.loadKDString("导入集成资源", "FormOpener_0", "isc-iscb-platform-formplugin"), params, "importschema");
	}
}
