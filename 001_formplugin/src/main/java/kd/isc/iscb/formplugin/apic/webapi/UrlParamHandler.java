/*
 * Turns query parameters, given as JSON text or a map, into rows of the web_url_params entry. Any
 * previous rows are replaced, and the new rows are numbered by seq in the map's iteration order.
 * The JSON overload parses the text and passes the map on.
 */
package kd.isc.iscb.formplugin.apic.webapi;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.IDService;
import kd.isc.iscb.platform.core.api.webapi.Const;
import kd.isc.iscb.platform.core.api.webapi.Util;
import kd.isc.iscb.util.misc.Json;

/**
 * 由查询参数（名称到值，值为列表时是数组参数）生成 web_url_params 分录。
 */
public class UrlParamHandler implements Const {

	/** The parameters of a JSON object {name: value}; none for an empty text. */
	public static DynamicObjectCollection initParams(String json, DynamicObject model) {
		Map<String, Object> map = Util.getDataMap(json);
		return initParams(map == null ? Map.of() : map, model);
	}

	public static DynamicObjectCollection initParams(Map<String, Object> params, DynamicObject model) {
		DynamicObjectCollection rows = model.getDynamicObjectCollection("web_url_params");
		rows.clear();
		int seq = 1;
		for (Map.Entry<String, Object> p : params.entrySet()) {
			Object v = p.getValue();
			boolean array = v instanceof List;
			DynamicObject row = rows.addNew();
			row.set("id", IDService.get().genLongId());
			row.set("seq", seq++);
			row.set("url_param_name", p.getKey());
			row.set("url_param_desc", p.getKey());
			// A list value is kept as its JSON text and flagged as an array; null becomes an empty
			// string.
			row.set("url_param_value", v == null ? "" : array ? Json.toString(v) : v.toString());
			// An array is typed by its first element, so [3, 4] is typed from 3. An empty list is
			// typed from the list itself.
			row.set("url_param_type", Util.getIscFieldTypeFromValue(array && !((List<?>) v).isEmpty() ? ((List<?>) v).get(0) : v).getTypeName());
			row.set("url_param_required", false);
			row.set("url_param_is_array", array);
		}
		return rows;
	}
}
