/*
 * Builds the download of an export record written by PackagesExportJob. The content_tag of each
 * row, reference rows first and then main rows, is joined one per line into a single .dts entry of
 * a zip. The zip is put in the temp file cache and opened in the view. exportDynamicObjectToDts
 * gives one record's .dts text, which PushJob uses for each post.
 */
package kd.isc.iscb.platform.core.resource.packages;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.dts.DtsUtil;
import kd.isc.iscb.platform.core.util.FileUtil;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 集成资源包的文件：导出记录（isc_res_packages_export）所存的资源内容，打成 zip 包下载。包内是一个 .dts 文件
 * （DtsUtil 的格式）：先是被引用的资源，再是包里的资源，每行一个。
 */
public class ExportUtil {
	static final String ENTITY = "isc_res_packages_export";

	/** Downloads the package file of the export record in the view. */
	public static void export(long exportRecordId, IFormView view) throws IOException {
		DynamicObject record = BusinessDataServiceHelper.loadSingle(exportRecordId, ENTITY);
		if (record == null) {
			throw new IscBizException(ResManager.loadKDString("导出记录不存在：%s", "ExportUtil_0", "isc-iscb-platform-core", exportRecordId));
		}
		StringBuilder dts = new StringBuilder();
		// Every ref_resources line comes before every main_resources line, and each line ends in a
		// newline, including the last.
		for (String entry : new String[] { "ref_resources", "main_resources" }) {
			for (DynamicObject row : record.getDynamicObjectCollection(entry)) {
				dts.append(row.getString("content_tag")).append('\n');
			}
		}
		// The package number and bill number are joined by an underscore. For example, P001 and
		// EX01 give P001_EX01.dts inside P001_EX01.zip.
		String name = record.getString("packages.number") + "_" + record.getString("billno");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out, StandardCharsets.UTF_8)) {
			zip.putNextEntry(new ZipEntry(name + ".dts"));
			zip.write(dts.toString().getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		// The zip is closed before toByteArray so the bytes hold the finished archive. The cache
		// entry gets 1800 as its timeout, and download permission is granted for the view's app
		// before the url is opened.
		String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name + ".zip", new ByteArrayInputStream(out.toByteArray()), 1800);
		FileUtil.addDownloadPermission(ENTITY, url, view.getFormShowParameter().getServiceAppId());
		view.openUrl(url);
	}

	/** The record as .dts text: the records it refers to first, then the record itself, a line each. */
	public static String exportDynamicObjectToDts(DynamicObject o) {
		return new String(DtsUtil.write(o), StandardCharsets.UTF_8);
	}
}
