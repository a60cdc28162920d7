/*
 * Sets handled to true on the content search rows with the given ids, loading only the id and
 * handled fields before saving the rows back.
 */
package kd.isc.iscb.platform.core.content;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 内容检索结果（isc_content_search）的处理。
 */
public class SearchUtil {
	public static final String ENTITY = "isc_content_search";

	/** Marks the result rows handled. */
	public static void markDataHandled(List<Object> pkIds) {
		// Ids that match no row are ignored, since only the loaded rows are saved.
		DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, "id,handled", new QFilter[] { new QFilter("id", "in", pkIds) });
		for (DynamicObject row : rows) {
			row.set("handled", Boolean.TRUE);
		}
		SaveServiceHelper.save(rows);
	}
}
