package kd.isc.iscb.platform.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.isc.iscb.platform.core.dts.DtsUtil;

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

	/** Imports the uploaded .dts file at the url as resources of the entity; the count imported. */
	public static int importDts(String url, String entity) {
		try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
			return DtsUtil.load(DtsUtil.read(in), entity);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
