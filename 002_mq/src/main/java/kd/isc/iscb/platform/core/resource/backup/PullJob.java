/*
 * Pulls backed-up resources from the Git server into an import record. For each {entity, pk} in
 * pullData it reads that resource's .dts text, parses it with DtsUtil.read and passes each line to
 * ImportPackagesParseJob.add. That method puts the line among the reference rows when $isref is
 * set, and among the main rows otherwise. The job's owner id is the record's billId. After all
 * items are read, the record's progress is set to PARSED and the record is saved once.
 */
package kd.isc.iscb.platform.core.resource.backup;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.dts.DtsUtil;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.resource.packages.ImportPackagesParseJob;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * 拉取备份的作业（参数 billId、pullData [{entity, pk}]；属主是导入记录 isc_dts_imp）：从 Git 服务器读出每个资源的
 * .dts 文件，资源记为导入记录的主资源行，它引用的资源记为引用资源行（各一行，新增或覆盖本地的），进度为已解析。
 */
public class PullJob extends Job {
	private final List<Map<String, Object>> pullData;

	public PullJob(String title, String paramJson) {
		this(title, Json.toObject(paramJson));
	}

	@SuppressWarnings("unchecked")
	private PullJob(String title, Object param) {
		// The owner id comes from billId, and run reloads it as the isc_dts_imp record.
		super(title, D.l(((Map<String, Object>) param).get("billId")));
		this.pullData = (List<Map<String, Object>>) ((Map<String, Object>) param).get("pullData");
	}

	@Override
	protected String run() throws Exception {
		DynamicObject bill = BusinessDataServiceHelper.loadSingle(getOwnerId(), "isc_dts_imp");
		DynamicObjectCollection main = bill.getDynamicObjectCollection("main_resources");
		DynamicObjectCollection refs = bill.getDynamicObjectCollection("ref_resources");
		Set<String> seen = new HashSet<>();
		int done = 0;
		for (Map<String, Object> item : pullData) {
			String content = GitlabNetUtil.queryFileContent(D.s(item.get("entity")), D.s(item.get("pk")), null);
			for (Map<String, Object> line : DtsUtil.read(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)))) {
				// Lines are keyed by entity and id, so a resource that several pulled files share
				// gives only one row. For example, a reference used by two items is added once.
				if (seen.add(line.get("$entityname") + "#" + line.get("$id"))) {
					ImportPackagesParseJob.add(D.x(line.get("$isref")) ? refs : main, line);
				}
			}
			// Progress is the share of items done, in integer percent: with 3 items it goes 33,
			// 66, 100.
			progress(++done * 100 / pullData.size(), D.s(item.get("pk")));
		}
		bill.set("progress", "PARSED");
		SaveServiceHelper.save(new DynamicObject[] { bill });
		return ResManager.loadKDString("拉取 %s 个资源，%s 个引用资源。", "PullJob_0", "isc-iscb-platform-core", main.size(), refs.size());
	}
}
