/*
 * Parses the package files attached to an import record (isc_dts_imp, shown as form
 * isc_dts_imp_packages) into its main and reference rows. run clears both entries, opens each
 * attachment from the temp file cache as a zip, reads every .dts entry with DtsUtil.read and
 * passes each line to add. PullJob also uses add. A record with no main row after parsing is
 * refused before anything is saved. Otherwise progress becomes PARSED and the record is saved
 * once.
 */
package kd.isc.iscb.platform.core.resource.packages;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.dts.DtsUtil;
import kd.isc.iscb.platform.core.imp.FileResourceUtil;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.solution.SolutionUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

/**
 * 解析资源包的作业（属主是导入记录）：读出导入记录（isc_dts_imp，表单 isc_dts_imp_packages）附件里的资源包
 * （zip 中的 .dts 文件），每个资源一行主资源、每个被引用的资源一行引用资源（新增或覆盖本地的），进度记为已解析。
 */
public class ImportPackagesParseJob extends Job {
	private static final String ENTITY = "isc_dts_imp";

	public ImportPackagesParseJob(long importBillId, String title) {
		super(title, importBillId);
	}

	@Override
	protected String run() throws Exception {
		DynamicObject bill = BusinessDataServiceHelper.loadSingle(getOwnerId(), ENTITY);
		DynamicObjectCollection main = bill.getDynamicObjectCollection("main_resources");
		DynamicObjectCollection refs = bill.getDynamicObjectCollection("ref_resources");
		// Clearing first makes a rerun replace the rows of an earlier parse instead of adding to
		// them.
		main.clear();
		refs.clear();
		for (Map<String, Object> file : AttachmentServiceHelper.getAttachments("isc_dts_imp_packages", getOwnerId(), "attachmentpanel")) {
			try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(D.s(file.get("url")));
					ZipInputStream zip = new ZipInputStream(in)) {
				for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
					// Entries whose names do not end in .dts are skipped. readAllBytes reads only
					// the current zip entry, up to its end.
					if (entry.getName().endsWith(".dts")) {
						for (Map<String, Object> line : DtsUtil.read(new ByteArrayInputStream(zip.readAllBytes()))) {
							add(D.x(line.get("$isref")) ? refs : main, line);
						}
					}
				}
			}
		}
		// Only main rows count here: a package whose lines all carry $isref is refused, and the
		// exception ends the job before the save.
		if (main.isEmpty()) {
			throw new IscBizException(ResManager.loadKDString("资源包中没有资源。", "ImportPackagesParseJob_0", "isc-iscb-platform-core"));
		}
		bill.set("progress", "PARSED");
		SaveServiceHelper.save(new DynamicObject[] { bill });
		return ResManager.loadKDString("解析出 %s 个资源，%s 个引用资源。", "ImportPackagesParseJob_1", "isc-iscb-platform-core", main.size(), refs.size());
	}

	/** Adds the .dts line as a row: INSERT, or UPDATE when the resource is here. */
	public static void add(DynamicObjectCollection rows, Map<String, Object> line) {
		String entity = D.s(line.get("$entityname"));
		String pk = D.s(line.get("$id"));
		// The row is marked UPDATE when a record with the parsed pk already exists locally, and
		// INSERT otherwise. This lookup runs once for each line.
		boolean local = BusinessDataServiceHelper.loadSingle(FileResourceUtil.parseResPK(pk, entity), entity) != null;
		DynamicObject row = rows.addNew();
		row.set("operation", local ? "UPDATE" : "INSERT");
		row.set("type", FileResourceUtil.getEntityTitle(entity));
		row.set("res_pk", pk);
		row.set("number", line.get("number"));
		row.set("name", line.get("name"));
		// The time is read from the field that SolutionUtil.getTimeField names for the entity. The
		// whole line is kept as JSON in content, and each row starts in state READY.
		row.set("res_time", D.t(line.get(SolutionUtil.getTimeField(entity))));
		row.set("state", "READY");
		row.set("content", Json.toString(line));
	}
}
