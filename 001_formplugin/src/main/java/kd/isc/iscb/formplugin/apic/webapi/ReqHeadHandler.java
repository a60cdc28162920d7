/*
 * Turns a name-to-value set of headers, given as JSON text or as a map, into rows of the
 * web_req_header entry, replacing any rows it held. The JSON overload parses the text and passes
 * the map on.
 */
package kd.isc.iscb.formplugin.apic.webapi;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.IDService;
import kd.isc.iscb.platform.core.api.parsers.model.IscFieldType;
import kd.isc.iscb.platform.core.api.webapi.Const;
import kd.isc.iscb.platform.core.api.webapi.Util;

/**
 * 由请求头（名称到值）生成 web_req_header 分录。
 */
public class ReqHeadHandler implements Const {

	/** The headers of a JSON object {name: value}; none for an empty text. */
	public static DynamicObjectCollection initHeaders(String json, DynamicObject model) {
		Map<String, Object> map = Util.getDataMap(json);
		return initHeaders(map == null ? Map.of() : map, model);
	}

	public static DynamicObjectCollection initHeaders(Map<String, ?> headers, DynamicObject model) {
		DynamicObjectCollection rows = model.getDynamicObjectCollection("web_req_header");
		// Clearing first makes a repeat call replace the rows, not append to them. seq restarts at
		// 1 and follows the map's iteration order, so headers {A, B} get seq 1 and 2.
		rows.clear();
		int seq = 1;
		for (Map.Entry<String, ?> h : headers.entrySet()) {
			DynamicObject row = rows.addNew();
			row.set("id", IDService.get().genLongId());
			row.set("seq", seq++);
			row.set("req_h_param_name", h.getKey());
			row.set("req_h_param_desc", h.getKey());
			// A null value is stored as an empty string. Every header is typed as a string
			// whatever its value, and is marked not required.
			row.set("req_h_param_value", h.getValue() == null ? "" : h.getValue().toString());
			row.set("req_h_param_type", IscFieldType.STRING.getTypeName());
			row.set("req_h_param_required", false);
		}
		return rows;
	}
}
