/*
 * Builds the web_resp_body entry from a sample JSON response, with one row per field at every
 * nesting level, all in one flat collection. initRespBody clears the rows and walks the top-level
 * fields. add writes one row and recurses into a nested object, so a parent row is added before
 * its children and each child reads the parent's generated id as its pid.
 */
package kd.isc.iscb.formplugin.apic.webapi;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.IDService;
import kd.isc.iscb.platform.core.api.parsers.model.IscFieldType;
import kd.isc.iscb.platform.core.api.webapi.Const;
import kd.isc.iscb.platform.core.api.webapi.Util;

/**
 * 由示例响应体（JSON）生成 web_resp_body 分录：与 ReqHandler 相同，嵌套以 pid 指向上级行的 id，顶层为 0。
 */
public class RespHandler implements Const {

	/** Replaces the rows; none for an empty text. */
	public static DynamicObjectCollection initRespBody(String data, DynamicObject model) {
		DynamicObjectCollection rows = model.getDynamicObjectCollection("web_resp_body");
		rows.clear();
		Map<String, Object> dataMap = Util.getDataMap(data);
		if (dataMap != null) {
			for (Map.Entry<String, Object> e : dataMap.entrySet()) {
				add(rows, e.getKey(), e.getValue(), 0L);
			}
		}
		return rows;
	}

	/** A list is typed by its first element; a list of maps describes the first map's fields. */
	@SuppressWarnings("unchecked")
	private static void add(DynamicObjectCollection rows, String key, Object value, long pid) {
		DynamicObject row = rows.addNew();
		row.set("id", IDService.get().genLongId());
		row.set("pid", pid);
		row.set("resp_b_param_name", key);
		row.set("resp_b_param_desc", key);
		row.set("resp_b_param_required", false);
		Object v = value;
		// Only a list's first element decides the type and the children. For example,
		// [{"a":1},{"b":2}] yields an array row of type STRUCT with the single child a, and an
		// empty list is typed from null.
		if (value instanceof List) {
			row.set("resp_b_param_is_array", true);
			v = ((List<Object>) value).isEmpty() ? null : ((List<Object>) value).get(0);
		}
		if (v instanceof Map) {
			row.set("resp_b_param_type", IscFieldType.STRUCT.getTypeName());
			for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
				add(rows, e.getKey(), e.getValue(), row.getLong("id"));
			}
		} else {
			row.set("resp_b_param_type", Util.getIscFieldTypeFromValue(v).getTypeName());
			// Array rows get no example; a scalar keeps its sample value as the example.
			if (!(value instanceof List)) {
				row.set("resp_b_param_example", value);
			}
		}
	}
}
