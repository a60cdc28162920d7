/*
 * Handles the package list operations. Export and export_record require exactly one selected row.
 * Export starts a PackagesExportJob for the package, or reopens the job already owned by it, and
 * when the job dialog closes with no job still running for that package, the export bill created
 * under the generated billId is downloaded. Import opens the package import form in add-new mode.
 * The two record operations open filtered lists of export records and import records.
 */
package kd.isc.iscb.formplugin.resource.packages;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.id.IDService;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.imp.FileResourceUtil;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.resource.packages.ExportUtil;
import kd.isc.iscb.platform.core.resource.packages.PackagesExportJob;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;

public class PackagesListPlugin extends AbstractListPlugin {

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate oper = (AbstractOperate) args.getSource();
		String key = oper.getOperateKey();

		// Both export operations act on one package, so any other selection count cancels them
		// before they run.
		if ("export".equals(key) || "export_record".equals(key)) {
			ListSelectedRowCollection collection = args.getListSelectedData();
			if (collection.size() != 1) {
				String tips = ResManager.loadKDString("只能选择一条数据进行导出", "PackagesListPlugin_1",
						"isc-iscb-platform-formplugin");
				getView().showTipNotification(tips);
				args.setCancel(Boolean.TRUE);
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String key = args.getOperateKey();
		if ("export".equals(key)) {
			Object pk = args.getOperationResult().getSuccessPkIds().get(0);
			startExportJob(D.l(pk));
		} else if ("import".equals(key)) {
			openImportForm();
		} else if ("export_record".equals(key)) {
			Object pk = args.getOperationResult().getSuccessPkIds().get(0);
			// Lists only export records whose packages field equals the selected package.
			QFilter qFilter = new QFilter("packages", "=", pk);
			FormOpener.openBillList(this, "isc_res_packages_export", Collections.singletonList(qFilter));
		} else if ("import_record".equals(key)) {
			// Import records are matched by the package entity's title stored in res_type, not by
			// an id.
			QFilter qFilter = new QFilter("res_type", "=",
					FileResourceUtil.getEntityTitle("isc_res_packages"));
			FormOpener.openBillList(this, "isc_dts_imp", Collections.singletonList(qFilter));
		}
	}

	private void openImportForm() {
		BillShowParameter param = new BillShowParameter();
		param.setFormId("isc_dts_imp_packages");
		param.getOpenStyle().setShowType(ShowType.Modal);
		// The entity custom parameter tells the import form which resource type it imports.
		param.setCustomParam("entity", "isc_res_packages");
		param.setStatus(OperationStatus.ADDNEW);
		param.setCaption(ResManager.loadKDString("导入集成资源包",
				"PackagesListPlugin_3", "isc-iscb-platform-formplugin"
				));
		getView().showForm(param);

	}

	private void startExportJob(long packagesId) {
		List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(packagesId);
		// A fresh id is generated for the export bill, and its number is a murmur32 hash of that
		// id, so number and title are known before the job runs.
		long billId = IDService.get().genLongId();
		String number = Hash.mur32(billId);
		String title = String.format(ResManager.loadKDString("解析资源包并导出，批号：%s",
				"PackagesListPlugin_2", "isc-iscb-platform-formplugin"
				), number);
		Map<String, Object> param = new HashMap<String, Object>(3);
		param.put("billId", billId);
		param.put("number", number);
		param.put("packagesId", packagesId);
		// If a job already exists for this package, its dialog is reopened, and the callback gets
		// that job's billId, under which it writes the export record.
		if (jobs.isEmpty()) {
			// The job receives the same parameters as JSON, so the export bill it writes uses the
			// billId that the callback later loads.
			Job job = new PackagesExportJob(title, Json.toString(param));
			FormOpener.startJob(this, job, "started", param);
		} else {
			JobInfo jobInfo = jobs.get(0);
			// The cast assumes the running job for this owner is a PackagesExportJob.
			param.put("billId", ((PackagesExportJob) JobEngine.getRunningJob(jobInfo.getId())).getBillId());
			FormOpener.reopenJob(this, jobInfo.getId(), jobInfo.getTitle(), "started", param);

		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String action = evt.getActionId();
		if ("started".equals(action)) {
			@SuppressWarnings("unchecked")
			Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
			// The package's export counts as finished only when no running job is owned by
			// packagesId; if the dialog closes while it still runs, nothing is downloaded.
			boolean jobComplete = !JobEngine.existsRunningJobWithOwnerId(D.l(returnData.get("packagesId")));
			if (jobComplete) {
				long billId = D.l(returnData.get("billId"));
				DynamicObject exportObject = BusinessDataServiceHelper.loadSingle(billId, "isc_res_packages_export");
				// A null bill means no export record exists under that billId, so no download is
				// attempted.
				if (exportObject != null) {
					try {
						ExportUtil.export(billId, getView());
					} catch (Throwable t) {
						FormOpener.showErrorMessage(getView(), t);
					}
				}
			}
		}
	}
}
