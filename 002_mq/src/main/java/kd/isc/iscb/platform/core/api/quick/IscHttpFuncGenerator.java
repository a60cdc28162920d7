package kd.isc.iscb.platform.core.api.quick;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.isc.iscb.util.misc.Json;

/**
 * 把请求写成集成脚本：脚本以平台函数 http_request 发出请求，返回 {result, headers, cookies, responseCode}。
 */
public class IscHttpFuncGenerator {
	/** The script; with resultOnly it returns only the response body. */
	public String generate(HttpItem item, boolean resultOnly) {
		Map<String, Object> req = new LinkedHashMap<>();
		req.put("method", item.getHttpMethod());
		req.put("url", item.getUrlItem().getUrl());
		req.put("headers", item.getHeaders());
		if (item.bodyIsFormData()) {
			req.put("form", item.getFormItemList());
		} else if (item.getBody() != null) {
			req.put("body", item.getBody());
		}
		return "var req = " + Json.toString(req, true) + ";\nvar resp = http_request(req);\nreturn " + (resultOnly ? "resp.result" : "resp") + ";";
	}
}
