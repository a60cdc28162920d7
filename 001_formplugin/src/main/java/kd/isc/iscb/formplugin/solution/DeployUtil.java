/*
 * Prepares a deploy bill for a solution package and opens it in a modal form. deploy first asks
 * the cloud resource service for the package's version and stops with a tip when the cloud copy is
 * newer than the local one. deploy and deployBySelect then look for a bill of the same solution
 * whose progress is IMPORTING; if that bill owns a job, its progress view is reopened instead of
 * creating a new bill. Otherwise a head row is saved, its resource rows are batch-inserted, and
 * the bill form opens with the solution id as mutex key and an "importschema" close callback to
 * the calling plugin.
 */
package kd.isc.iscb.formplugin.solution;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.imp.FileResourceUtil;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.solution.PublicResourceUtil;
import kd.isc.iscb.platform.core.solution.SolutionUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;

public class DeployUtil {

	private static Log logger = LogFactory.getLog(DeployUtil.class);

	/**
	 * 部署解决方案
	 */
	public static void deploy(IFormView view, AbstractFormPlugin plugin, long pkValue) {

		// The package id is put into the query string as is; the answer is read as a list of maps
		// whose first element holds "version".
		String api = "kapi/v2/kdec/iscb/isc_solution_center/query_solution_by_id?id=" + pkValue;
		List<Map<String, Object>> solutionList = Collections.emptyList();
		// A failed cloud call is only logged, so solutionList stays empty, the version check is
		// skipped and the deploy goes on with local data.
		try {
			solutionList = PublicResourceUtil.queryListByGet(api, null);
		} catch (Exception e) {
			String log = String.format(
					ResManager.loadKDString("部署方案包id为：[%s]的方案包时，因为以下原因，没有访问到云资源应用。会跳过，继续部署",
							"DeployUtil_2", "isc-iscb-platform-formplugin", new Object[0]),
					pkValue);
			logger.warn(log, e);
		}

		if (!solutionList.isEmpty()) {
			String cloudVersion = D.s(solutionList.get(0).get("version"));
			DynamicObject local = BusinessDataServiceHelper.loadSingle(pkValue, "isc_solution_center",
					"version");
			String localVersion = local.getString("version");
			// The dash-separated parts are compared as numbers one by one, so "1-2-0" is newer than
			// "1-1-10". A newer cloud version stops the deploy here, and no bill is created.
			if (compareVersion(cloudVersion, localVersion) > 0) {
				String tips = String.format(
						ResManager.loadKDString(
								"当前方案版本是：%1$s，已过时。云端方案版本是：%2$s，请进行方案订阅，更新后再部署。",
								"DeployUtil_3", "isc-iscb-platform-formplugin", new Object[0]),
						localVersion, cloudVersion);
				view.showTipNotification(tips);
				return;
			}
		}

		// resid is stored as text, so the long id is turned into a string before matching; only
		// bills still IMPORTING block a new deploy.
		DynamicObject[] deployArray = BusinessDataServiceHelper.load("isc_dts_solution_deploy",
				"id,resid",
				new QFilter[] {
						new QFilter("resid", "=", D.s(pkValue))
								.and(new QFilter("progress", "=", "IMPORTING")) });
		if (deployArray.length != 0) {
			// Jobs are looked up by the bill id as owner; only the first job found is reopened,
			// with "imported" passed to the opener.
			List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(D.l(deployArray[0].getPkValue()));
			if (!jobs.isEmpty()) {
				JobInfo jobInfo = jobs.get(0);
				FormOpener.reopenJob(plugin, jobInfo.getId(), jobInfo.getTitle(), "imported");
			} else {
				openDeployForm(view, plugin, pkValue);
			}
		} else {
			openDeployForm(view, plugin, pkValue);
		}

	}

	/** Compares two versions such as "1-2-0" part by part; a missing part counts as 0. */
	private static int compareVersion(String a, String b) {
		String[] aParts = a.split("-");
		String[] bParts = b.split("-");
		// The loop runs to the longer part count, so "1-2" and "1-2-0" compare equal: the third
		// step compares 0 with 0 and the method returns 0.
		for (int i = 0; i < Math.max(aParts.length, bParts.length); i++) {
			int c = Integer.compare(i < aParts.length ? D.i(aParts[i]) : 0, i < bParts.length ? D.i(bParts[i]) : 0);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	/**
	 * The bill is saved before the form opens, so the form always loads an existing record by its
	 * id in EDIT status.
	 */
	private static void openDeployForm(IFormView view, AbstractFormPlugin plugin, long pkValue) {
		long id = saveAsDtsImpl(pkValue);

		BillShowParameter param = new BillShowParameter();
		param.setFormId("isc_dts_solution_deploy");
		param.setPkId(id);
		param.getOpenStyle().setShowType(ShowType.Modal);
		// MUTEX_OBJ_ID carries the solution id, not the new bill id, so the mutex key is the
		// solution being deployed.
		param.setCustomParam("MUTEX_OBJ_ID", String.valueOf(pkValue));
		param.setCustomParam("entity", "isc_solution_center_m");
		param.setStatus(OperationStatus.EDIT);
		param.setCaption(ResManager.loadKDString("部署解决方案", "DeployUtil_0",
				"isc-iscb-platform-formplugin", new Object[0]));
		// When the modal closes, the plugin's close callback receives the action id
		// "importschema".
		param.setCloseCallBack(new CloseCallBack(plugin, "importschema"));
		view.showForm(param);
	}

	private static long saveAsDtsImpl(long pkValue) {
		DynamicObject solution = BusinessDataServiceHelper.loadSingle(pkValue,
				"isc_solution_center_m");
		DynamicObjectCollection mainEntries = solution
				.getDynamicObjectCollection("main_resources");
		// The check runs before saveHead, so a solution without main resources throws and leaves
		// no head row behind.
		if (mainEntries.isEmpty()) {
			throw new KDBizException(
					ResManager.loadKDString(
							"当前解决方案的资源列表为空，请通过【方案订阅】进行方案资源的下载，下载资源后再进行部署操作。",
							"DeployUtil_1", "isc-iscb-platform-formplugin",
							new Object[0]));
		}
		long billId = saveHead(solution);
		saveMainContents(billId, mainEntries);
		// Reference rows are optional; main rows are required.
		DynamicObjectCollection refEntries = solution.getDynamicObjectCollection("ref_resources");
		if (!refEntries.isEmpty()) {
			saveRefContents(billId, refEntries);
		}
		return billId;
	}

	private static long saveHead(DynamicObject solution) {
		DynamicObject deploy = BusinessDataServiceHelper.newDynamicObject("isc_dts_solution_deploy");
		// The bill id comes from the id service rather than from the save, so it can be returned
		// and reused for the detail rows.
		long billId = IDService.get().genLongId();
		deploy.set("id", billId);
		deploy.set("billstatus", 'A');
		deploy.set("creator", RequestContext.get().getUserId());
		// The bill number is a 32-bit murmur hash of a random UUID.
		deploy.set("billno", Hash.mur32(UUID.randomUUID().toString()));
		deploy.set("resid", solution.getPkValue());
		deploy.set("res_version", solution.get("version"));
		deploy.set("res_type", FileResourceUtil.getEntityTitle("isc_solution_center_m"));
		// A new head starts with progress PARSED and state READY, so the IMPORTING lookup in
		// deploy does not match it.
		deploy.set("progress", "PARSED");
		deploy.set("state", "READY");
		deploy.set("modifytime", D.t(System.currentTimeMillis()));
		deploy.set("modifier", RequestContext.get().getUserId());
		SaveServiceHelper.save(new DynamicObject[] { deploy });
		return billId;
	}

	private static void saveMainContents(long billId, DynamicObjectCollection mainEntries) {
		// Builds one 12-value parameter row per entry; the array positions must follow the column
		// order of the INSERT below.
		List<Object[]> allParams = new ArrayList<>(mainEntries.size());
		for (int i = 0; i < mainEntries.size(); i++) {
			DynamicObject e = mainEntries.get(i);
			Object[] params = new Object[12];
			params[0] = billId;
			params[1] = IDService.get().genLongId();
			// The sequence restarts at 1 for each bill, so the first entry gets FSEQ 1 and the
			// third gets FSEQ 3.
			params[2] = i + 1;// 这个seq不用解决方案上原来的
			params[3] = "INSERT";
			params[4] = e.getString("main_res_name");
			params[5] = e.getString("main_res_number");
			params[6] = D.t(e.get("main_res_time"));
			DynamicObject type = e.getDynamicObject("main_res_type");
			// The resource type's primary key is used as the entity name for the local-time
			// lookup.
			String entity = D.s(type.getPkValue());
			String pk = D.s(e.get("main_res_pk"));
			params[7] = SolutionUtil.getLocalTime(entity, pk);
			params[8] = "READY";
			params[9] = e.getString("main_res_content_tag");
			params[10] = pk;
			// FTYPE is the type's name followed by its number in parentheses, for example a type
			// named "Copy" with number "c01" gives "Copy(c01)".
			params[11] = type.getString("name") + "(" + type.getString("number") + ")";
			allParams.add(params);
		}
		String sql = "INSERT INTO T_ISCB_DTS_IMP_MRS2("
				+ "FID,FENTRYID, FSEQ, FOPERATION,"
				+ "FNAME,FNUMBER,FRES_TIME,FLOCAL_TIME,FSTATE,"
				+ "    FCONTENT,FRES_PK, FTYPE)" + "VALUES(?,?,?,?,"
				+ "    ?,?,?,?,?,"
				+ "    ?,?,?)";
		// All rows go to the ISCB database in one batch call.
		DB.executeBatch(DBRoute.of("ISCB"),
				sql, allParams);
	}

	/**
	 * Same row layout as saveMainContents, read from the ref_ fields and written to the reference
	 * table.
	 */
	private static void saveRefContents(long billId, DynamicObjectCollection refEntries) {
		if (refEntries.isEmpty()) {
			return;
		}
		List<Object[]> allParams = new ArrayList<>(refEntries.size());
		for (int i = 0; i < refEntries.size(); i++) {
			DynamicObject e = refEntries.get(i);
			Object[] params = new Object[12];
			params[0] = billId;
			params[1] = IDService.get().genLongId();
			params[2] = i + 1;// 这个seq不用解决方案上原来的
			params[3] = "INSERT";
			params[4] = e.getString("ref_res_name");
			params[5] = e.getString("ref_res_number");
			params[6] = D.t(e.get("ref_res_time"));
			DynamicObject type = e.getDynamicObject("ref_res_type");
			String entity = D.s(type.getPkValue());
			String pk = D.s(e.get("ref_res_pk"));
			params[7] = SolutionUtil.getLocalTime(entity, pk);
			params[8] = "READY";
			params[9] = e.getString("ref_res_content_tag");
			params[10] = pk;
			params[11] = type.getString("name") + "(" + type.getString("number") + ")";
			allParams.add(params);
		}
		String sql = "INSERT INTO T_ISCB_DTS_IMP_RRS2("
				+ "FID,FENTRYID, FSEQ, FOPERATION,"
				+ "FNAME,FNUMBER,FRES_TIME,FLOCAL_TIME,FSTATE,"
				+ "    FCONTENT,FRES_PK,FTYPE)" + "VALUES(?,?,?,?, "
				+ "    ?,?,?,?,"
				+ "    ?,?,?,?)";
		DB.executeBatch(DBRoute.of("ISCB"),
				sql, allParams);
	}

	/**
	 * 部署选中的方案资源
	 */
	public static void deployBySelect(IFormView view, AbstractFormPlugin plugin, long pkValue,
			List<DynamicObject> deployMainEntryList, List<DynamicObject> deployRefEntryList) {
		DynamicObject[] deployArray = BusinessDataServiceHelper.load("isc_dts_solution_deploy",
				"id,resid",
				new QFilter[] {
						new QFilter("resid", "=", D.s(pkValue))
								.and(new QFilter("progress", "=", "IMPORTING")) });
		if (deployArray.length != 0) {
			List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(D.l(deployArray[0].getPkValue()));
			if (!jobs.isEmpty()) {
				JobInfo jobInfo = jobs.get(0);
				FormOpener.reopenJob(plugin, jobInfo.getId(), jobInfo.getTitle(), "imported");
			} else {
				openDeployForm(view, plugin, pkValue, deployMainEntryList, deployRefEntryList);
			}
		} else {
			openDeployForm(view, plugin, pkValue, deployMainEntryList, deployRefEntryList);
		}
	}

	/**
	 * Unlike the single-argument overload, this path does not reject an empty selection, and the
	 * rows are written by SolutionUtil rather than by this class.
	 */
	private static void openDeployForm(IFormView view, AbstractFormPlugin plugin, long pkValue,
			List<DynamicObject> deployMainEntryList, List<DynamicObject> deployRefEntryList) {

		DynamicObject solution = BusinessDataServiceHelper.loadSingle(pkValue,
				"isc_solution_center_m");

		long billId = saveHead(solution);

		SolutionUtil.saveMainContents(billId, deployMainEntryList, true);
		SolutionUtil.saveRefContents(billId, deployRefEntryList, false);

		BillShowParameter param = new BillShowParameter();
		param.setFormId("isc_dts_solution_deploy");
		param.setPkId(billId);
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setCustomParam("MUTEX_OBJ_ID", String.valueOf(pkValue));
		param.setCustomParam("entity", "isc_solution_center_m");
		param.setStatus(OperationStatus.EDIT);
		param.setCaption(ResManager.loadKDString("部署解决方案", "DeployUtil_0",
				"isc-iscb-platform-formplugin", new Object[0]));
		param.setCloseCallBack(new CloseCallBack(plugin, "importschema"));
		view.showForm(param);
	}
}
