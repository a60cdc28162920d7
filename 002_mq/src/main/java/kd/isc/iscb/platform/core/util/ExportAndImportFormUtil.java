package kd.isc.iscb.platform.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.dts.DtsUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * What the export and import forms do with .dts files (DtsUtil).
 */
public class ExportAndImportFormUtil {

	/** Downloads the records in the view as one .dts file. */
	public static void export(IFormView view, DynamicObject[] objs) {
		download(view, objs, false);
	}

	/** Downloads the records in the view as a zip of one .dts file each. */
	public static void exportZip(IFormView view, DynamicObject[] objs) {
		download(view, objs, true);
	}

	private static void download(IFormView view, DynamicObject[] objs, boolean zip) {
		if (objs.length == 0) {
			view.showTipNotification(ResManager.loadKDString("请选择要导出的数据。", "ExportAndImportFormUtil_0", "isc-iscb-platform-core"));
			return;
		}
		String url = DtsUtil.save(objs, zip);
		String formId = view.getEntityId() == null ? view.getFormShowParameter().getFormId() : view.getEntityId();
		FileUtil.addDownloadPermission(formId, url, view.getFormShowParameter().getServiceAppId());
		view.openUrl(url);
	}

	/**
	 * Imports the resources parsed into the import record: each main row's content, with the
	 * referenced rows' contents (added when missing); the record is then IMPORTED. The count imported.
	 */
	@SuppressWarnings("unchecked")
	public static int importParsed(DynamicObject bill) {
		List<Map<String, Object>> refs = new ArrayList<>();
		for (DynamicObject row : bill.getDynamicObjectCollection("ref_resources")) {
			refs.add((Map<String, Object>) Json.toObject(row.getString("content")));
		}
		int count = 0;
		for (DynamicObject row : bill.getDynamicObjectCollection("main_resources")) {
			List<Map<String, Object>> lines = new ArrayList<>(refs);
			lines.add((Map<String, Object>) Json.toObject(row.getString("content")));
			count += DtsUtil.load(lines, D.s(lines.get(lines.size() - 1).get("$entityname")));
			row.set("state", "IMPORTED");
		}
		bill.set("progress", "IMPORTED");
		SaveServiceHelper.save(new DynamicObject[] { bill });
		return count;
	}

	/** Imports the uploaded .dts file at the url as resources of the entity; the count imported. */
	public static int importDts(String url, String entity) {
		try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
			return DtsUtil.load(DtsUtil.read(in), entity);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
