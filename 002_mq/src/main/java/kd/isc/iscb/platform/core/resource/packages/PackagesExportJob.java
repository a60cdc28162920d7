/*
 * Writes an export record (isc_res_packages_export) for a resource package. run loads every
 * resource that the package's entry rows name, turns them into .dts lines with DtsUtil.lines, and
 * files each line as a main or reference row by its $isref flag. Each row keeps the line's text in
 * content_tag. The record is created with the billId passed in, which getBillId returns, and is
 * saved once after all lines are added.
 */
package kd.isc.iscb.platform.core.resource.packages;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.dts.DtsUtil;
import kd.isc.iscb.platform.core.imp.FileResourceUtil;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * 导出资源包的作业（参数 billId、number、packagesId；属主是资源包）：读出包里每个资源的当前内容，写成导出记录
 * isc_res_packages_export（id 为 billId，批号 number）：每个资源一行主资源（表 t_iscb_res_pkg_export_mr），
 * 它们引用的资源各一行引用资源；内容是资源在 .dts 文件中的那一行。
 */
public class PackagesExportJob extends Job {
	private final Map<String, Object> param;

	public PackagesExportJob(String title, String paramJson) {
		this(title, Json.toObject(paramJson));
	}

	@SuppressWarnings("unchecked")
	private PackagesExportJob(String title, Object param) {
		// The owner is the package (packagesId); billId and number stay in param for the record
		// that run creates.
		super(title, D.l(((Map<String, Object>) param).get("packagesId")));
		this.param = (Map<String, Object>) param;
	}

	/** The id of the export record the job writes. */
	public long getBillId() {
		return D.l(param.get("billId"));
	}

	@Override
	protected String run() throws Exception {
		DynamicObject packages = BusinessDataServiceHelper.loadSingle(getOwnerId(), "isc_res_packages");
		List<DynamicObject> resources = new ArrayList<>();
		for (DynamicObject row : packages.getDynamicObjectCollection("entryentity")) {
			String entity = D.s(row.getDynamicObject("res_type").getPkValue());
			resources.add(FileResourceUtil.loadResource(entity, D.s(row.get("res_pk")), row.get("res_number")));
		}
		// Progress is set to 50 once, after all resources are loaded, and names the package
		// number.
		progress(50, packages.getString("number"));
		DynamicObject record = BusinessDataServiceHelper.newDynamicObject(ExportUtil.ENTITY);
		// The id comes from billId instead of being generated, so getBillId returns the id of the
		// record this job saves.
		record.set("id", param.get("billId"));
		record.set("billno", param.get("number"));
		record.set("packages", getOwnerId());
		record.set("createtime", new Date());
		// All resources go through one call, and the target entry is chosen for each line by
		// $isref.
		for (Map<String, Object> line : DtsUtil.lines(resources.toArray(new DynamicObject[0]))) {
			DynamicObject row = record.getDynamicObjectCollection(D.x(line.get("$isref")) ? "ref_resources" : "main_resources").addNew();
			row.set("type", line.get("$entityname"));
			row.set("pk", line.get("$id"));
			row.set("number", line.get("number"));
			row.set("name", line.get("name"));
			row.set("content_tag", DtsUtil.text(line));
		}
		SaveServiceHelper.save(new DynamicObject[] { record });
		return ResManager.loadKDString("导出 %s 个资源，%s 个引用资源。", "PackagesExportJob_1", "isc-iscb-platform-core",
				record.getDynamicObjectCollection("main_resources").size(), record.getDynamicObjectCollection("ref_resources").size());
	}
}
