/*
 * Exports records chosen on list pages, either in the current request or through a background job.
 * exportDts and exportZip do the work directly for at most 20 primary keys and otherwise call
 * dispatch. dispatch starts a realtime job running IscExportTask with the operation key, entity
 * and key list, and shows a stoppable job form that can move to the background. When that form
 * closes, the caller's closedCallBack routes the iscExportTaskCloseCallBack action to
 * iscExportTaskCallBack, which reads the finished task's url, grants download permission for it
 * and opens it.
 */
package kd.isc.iscb.formplugin.util;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class ExportUtil {

	public static void limitCount(IFormView view, BeforeDoOperationEventArgs evt) {
		ListSelectedRowCollection dataCollection = evt.getListSelectedData();
		if (evt.getSource() instanceof AbstractOperate) {
			AbstractOperate operate = (AbstractOperate) evt.getSource();
			if ("exportzip".equals(operate.getOperateKey()) ||"exportschema".equals(operate.getOperateKey())) {
				if (dataCollection.size() > 100) {
				}
			}
		}

	}

	public static void showExportForm(AbstractFormPlugin form, AfterDoOperationEventArgs evt, String metaNumber) {
		List<Object> pkIds = evt.getOperationResult().getSuccessPkIds();
		Map<String, Object> params = new HashMap<>();
		// The succeeded keys go to the isc_export_progress form as one comma-joined string, for
		// example "1,2,3".
		params.put("data", StringUtil.join(pkIds, ","));
		params.put("entity", metaNumber);
		FormOpener.showForm(form, "isc_export_progress", ResManager.loadKDString("导出zip包", "ExportUtil_1", "isc-iscb-platform-formplugin"), params, null);
	}

	public static void exportDts(AbstractFormPlugin form, List<Object> pkIds, String entity) {
		DynamicObject[] dObjects = BusinessDataServiceHelper.load(pkIds.toArray(), EntityMetadataCache.getDataEntityType(entity));
		// Up to 20 keys are exported in the current request; 21 or more go to a background job
		// under the exportDts key.
		if (pkIds.size() <= 20) {
			ExportAndImportFormUtil.export(form.getView(), dObjects);
		} else {
			dispatch(form, "exportDts", entity, pkIds);
		}
	}

	public static void exportZip(AbstractFormPlugin form, AfterDoOperationEventArgs evt, String entity) {
		List<Object> pkIds = evt.getOperationResult().getSuccessPkIds();
		// Same threshold as exportDts: 20 keys open the progress form, while 21 dispatch an
		// exportZip job.
		if (pkIds.size() <= 20) {
			ExportUtil.showExportForm(form, evt, entity);
		} else {
			dispatch(form, "exportZip", entity, pkIds);
		}
	}

	public static void dispatch(AbstractFormPlugin form, String operationKey, String entity, List<Object> pkIds) {
		JobInfo jobInfo = new JobInfo();
		jobInfo.setAppId("iscb");
		jobInfo.setJobType(JobType.REALTIME);
		jobInfo.setName(String.format(ResManager.loadKDString("集成云资源：%s导出任务", "ExportUtil_2", "isc-iscb-platform-formplugin"), entity));
		// A random id gives each dispatch its own job, so repeated exports get separate job ids.
		jobInfo.setId(UUID.randomUUID().toString());
		jobInfo.setTaskClassname("kd.isc.iscb.platform.core.dts.task.IscExportTask");

		Map<String, Object> params = new HashMap<>();
		params.put("operationKey", operationKey);
		params.put("entity", entity);
		params.put("pkIds", pkIds);
		jobInfo.setParams(params);

		// This action id must match the one the list plugins check in closedCallBack, or the
		// finished export is never opened.
		CloseCallBack closeCallBack = new CloseCallBack(form, "iscExportTaskCloseCallBack");
		JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
		jobFormInfo.setCaption(ResManager.loadKDString("资源导出中...", "ExportUtil_3", "isc-iscb-platform-formplugin"));
		jobFormInfo.setCloseCallBack(closeCallBack);
		jobFormInfo.setCanBackground(true);
		jobFormInfo.setCanStop(true);
		jobFormInfo.setClickClassName("kd.isc.iscb.platform.core.dts.task.IscExportTaskClick");
		JobForm.dispatch(jobFormInfo, form.getView());
	}

	public static void iscExportTaskCallBack(AbstractFormPlugin form, Object returnData) {
		// A null result, a non-map result or a blank taskinfo does nothing.
		if (returnData == null) {
			return;
		}
		if (returnData instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String, Object> result = (Map<String, Object>) returnData;
			String taskInfoStr = (String) result.get("taskinfo");
			if (StringUtils.isBlank(taskInfoStr)) {
				return;
			}
			TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
			// Only an ended task is handled; its data is parsed as a JSON object whose url entry
			// points to the exported file.
			if (taskInfo.isTaskEnd()) {
				String data = taskInfo.getData();
				@SuppressWarnings("unchecked")
				Map<String, Object> customData = (Map<String, Object>) JSON.parse(data);
				String url = D.s(customData.get("url"));
				IFormView view = form.getView();
				// List views grant download permission under their bill form id, other views under
				// their entity id, before the url is opened.
				if (view instanceof ListView) {
					kd.isc.iscb.platform.core.util.FileUtil.addDownloadPermission(((ListView) view).getBillFormId(), url, view.getFormShowParameter().getServiceAppId());
				} else {
					kd.isc.iscb.platform.core.util.FileUtil.addDownloadPermission(view.getEntityId(), url, view.getFormShowParameter().getServiceAppId());
				}
				view.openUrl(url);
			}
		}
	}

}
