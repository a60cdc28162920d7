package kd.isc.iscb.platform.core.dts.task;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.dts.DtsUtil;
import kd.isc.iscb.platform.core.solution.resources.DeployResourceFromSolution;
import kd.isc.iscb.platform.core.util.IscExportUtil;
import kd.isc.iscb.util.dt.D;

/**
 * The background export of resources: params operationKey ("exportDts" for one .dts file,
 * "exportZip" for a zip of one .dts file each), entity and pkIds; or "exportSolutionResources" with
 * solutionNumber, version and entryIds (main resource rows of the solution). The task's data is
 * {"url": the file in the temp-file store}.
 */
public class IscExportTask extends AbstractTask {

	@Override
	public String execute(Map<String, Object> params) {
		String operationKey = D.s(params.get("operationKey"));
		if ("exportSolutionResources".equals(operationKey)) {
			return exportSolution(params);
		}
		if (!"exportDts".equals(operationKey) && !"exportZip".equals(operationKey)) {
			throw new IllegalArgumentException("unsupported export: " + operationKey);
		}
		List<?> pkIds = (List<?>) params.get("pkIds");
		DynamicObject[] objs = BusinessDataServiceHelper.load(pkIds.toArray(), EntityMetadataCache.getDataEntityType(D.s(params.get("entity"))));
		Map<String, Object> data = new HashMap<>();
		data.put("url", DtsUtil.save(objs, "exportZip".equals(operationKey)));
		return JSON.toJSONString(data);
	}

	/** A zip of one .dts file per main resource of the solution (entryIds), each with its references. */
	private static String exportSolution(Map<String, Object> params) {
		DeployResourceFromSolution solution = new DeployResourceFromSolution(D.s(params.get("solutionNumber")));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out, StandardCharsets.UTF_8)) {
			for (Object id : (List<?>) params.get("entryIds")) {
				DynamicObject main = solution.loadMain(D.l(id));
				zip.putNextEntry(new ZipEntry(IscExportUtil.generateFileName(main) + ".dts"));
				IscExportUtil.writeContent(zip, solution.loadDependencies(D.l(id)), main);
				zip.closeEntry();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		String name = params.get("solutionNumber") + "_" + params.get("version") + ".zip";
		Map<String, Object> data = new HashMap<>();
		data.put("url", CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, new ByteArrayInputStream(out.toByteArray()), 1800));
		return JSON.toJSONString(data);
	}
}
