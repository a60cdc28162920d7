package kd.isc.iscb.platform.core.dts.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.dts.DtsUtil;
import kd.isc.iscb.util.dt.D;

/**
 * The background export of resources: params operationKey ("exportDts" for one .dts file,
 * "exportZip" for a zip of one .dts file each), entity and pkIds. The task's data is
 * {"url": the file in the temp-file store}.
 */
public class IscExportTask extends AbstractTask {

	@Override
	public String execute(Map<String, Object> params) {
		String operationKey = D.s(params.get("operationKey"));
		if (!"exportDts".equals(operationKey) && !"exportZip".equals(operationKey)) {
			throw new IllegalArgumentException("unsupported export: " + operationKey);
		}
		List<?> pkIds = (List<?>) params.get("pkIds");
		DynamicObject[] objs = BusinessDataServiceHelper.load(pkIds.toArray(), EntityMetadataCache.getDataEntityType(D.s(params.get("entity"))));
		Map<String, Object> data = new HashMap<>();
		data.put("url", DtsUtil.save(objs, "exportZip".equals(operationKey)));
		return JSON.toJSONString(data);
	}
}
