/*
 * Backs up the resources of a backup task to the Git server, one post per entry row. Each row
 * names a resource type and pk. The resource is loaded through FileResourceUtil, turned into .dts
 * text by ExportUtil and posted with GitlabNetUtil.postFile under the path that
 * createResourceFilePath gives. The Git settings are read once before the loop and reused for
 * every post. Only after every row is posted is the task's billstatus set to B and saved, so an
 * exception part-way ends the job before the status is saved.
 */
package kd.isc.iscb.platform.core.resource.backup;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.imp.FileResourceUtil;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.resource.packages.ExportUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * 推送备份任务的作业（参数 taskId、remark；属主是备份任务 isc_res_backup_task）：任务的每个资源导出为 .dts 文件，
 * 一个资源一次提交到 Git 服务器，提交标题是 JSON {number, name, author, remark}；推送完，任务的状态为已推送。
 */
public class PushJob extends Job {
	/** 备份任务的状态：A 新建，B 已推送。 */
	public enum BillStatus {
		A, B
	}

	private final String remark;

	public PushJob(String title, String paramJson) {
		this(title, Json.toObject(paramJson));
	}

	@SuppressWarnings("unchecked")
	private PushJob(String title, Object param) {
		super(title, D.l(((Map<String, Object>) param).get("taskId")));
		this.remark = D.s(((Map<String, Object>) param).get("remark"));
	}

	@Override
	protected String run() throws Exception {
		// Settings are fetched before any row is loaded, so a config failure stops the job before
		// anything is posted.
		GitlabParam git = GitlabNetUtil.config();
		DynamicObject task = BusinessDataServiceHelper.loadSingle(getOwnerId(), "isc_res_backup_task");
		DynamicObjectCollection rows = task.getDynamicObjectCollection("entryentity");
		int count = 0;
		for (DynamicObject row : rows) {
			String entity = D.s(row.getDynamicObject("res_type").getPkValue());
			String pk = D.s(row.get("res_pk"));
			DynamicObject res = FileResourceUtil.loadResource(entity, pk, row.get("res_number"));
			// LinkedHashMap keeps the JSON commit title's keys in the order number, name, author,
			// remark.
			Map<String, Object> title = new LinkedHashMap<>();
			title.put("number", res.getString("number"));
			title.put("name", res.getString("name"));
			title.put("author", RequestContext.get().getUserName());
			title.put("remark", remark);
			GitlabNetUtil.postFile(GitlabNetUtil.createResourceFilePath(entity, pk), ExportUtil.exportDynamicObjectToDts(res), git, Json.toString(title));
			// With 4 rows, progress goes 25, 50, 75, 100 and names each resource's number.
			progress(++count * 100 / rows.size(), res.getString("number"));
		}
		task.set("billstatus", BillStatus.B.name());
		SaveServiceHelper.save(new DynamicObject[] { task });
		return ResManager.loadKDString("推送 %s 个资源。", "PushJob_1", "isc-iscb-platform-core", count);
	}
}
