package kd.isc.iscb.platform.core.api.webapi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.platform.core.api.parsers.model.IscFieldType;
import kd.isc.iscb.platform.core.api.quick.FormItem;
import kd.isc.iscb.platform.core.api.quick.HttpItem;
import kd.isc.iscb.platform.core.api.quick.UrlItem;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.Script;

/**
 * 一个 WebAPI（isc_apic_webapi），或 API 测试页上的请求：方法、地址与参数分录（web_url_params、web_req_header、
 * web_req_body）。由它生成请求（HttpItem）与供服务流程调用的脚本。
 */
public class WebApi {
	private final String method;
	private final String url;
	private final DynamicObject record;

	public WebApi(DynamicObject webApi) {
		this(D.s(webApi.get("method")), (D.s(webApi.get("url_prefix")) == null ? "" : webApi.getString("url_prefix").trim()) + (D.s(webApi.get("url_path")) == null ? "" : webApi.getString("url_path").trim()), webApi);
	}

	public WebApi(String method, String url, DynamicObject record) {
		this.method = method == null ? "GET" : method.trim().toUpperCase();
		this.url = url == null ? "" : url.trim();
		this.record = record;
	}

	/** The request of the test page: its parameters' values, and the body text (none for GET or body type none; multipart: the body rows). */
	public HttpItem generateTestHttpItem(String reqBodyText) {
		return item(reqBodyText);
	}

	/** The request with the parameters' values and the body from the examples, written in the Content-Type's format. */
	public HttpItem generateHttpItemByExampleData() {
		HttpItem item = item(null);
		if (!"GET".equals(method) && !item.bodyIsFormData()) {
			Map<String, Object> data = new WebReqBody(rows("web_req_body")).getExampleParamMap();
			String script = "var data = " + Json.toString(data) + ";\nreturn " + FormatType.getFormatTypeByContentType(item.getContentType()).genScript(null) + ";";
			item.setBody(D.s(Script.compile(script).eval()));
		}
		return item;
	}

	private HttpItem item(String bodyText) {
		HttpItem item = new HttpItem();
		item.setHttpMethod(method);
		UrlItem u = new UrlItem(url);
		for (DynamicObject p : rows("web_url_params")) {
			String name = D.s(p.get("url_param_name"));
			String value = D.s(p.get("url_param_value"));
			if (name != null) {
				u.getQueryParamMap().put(name, p.getBoolean("url_param_is_array") ? list(value) : value == null ? "" : value);
			}
		}
		item.setUrlItem(u);
		boolean none = false;
		for (DynamicObject h : rows("web_req_header")) {
			String name = D.s(h.get("req_h_param_name"));
			String value = D.s(h.get("req_h_param_value"));
			// body type "none" stands for no body, not for a Content-Type
			boolean noBody = "Content-Type".equalsIgnoreCase(name) && "none".equals(value);
			none |= noBody;
			if (name != null && !noBody) {
				item.getHeaders().put(name.trim(), value == null ? "" : value);
			}
		}
		if (!"GET".equals(method) && !none) {
			if (D.x(record.get("is_multipart"))) {
				for (DynamicObject b : rows("web_req_body")) {
					if (b.getLong("pid") == 0 && D.s(b.get("req_b_param_name")) != null) {
						item.getFormItemList().add(new FormItem(b.getString("req_b_param_name"), D.s(b.get("req_b_param_example")), IscFieldType.IERP_FILE.getTypeName().equals(b.getString("req_b_param_type"))));
					}
				}
			} else {
				item.setBody(bodyText);
			}
		}
		return item;
	}

	/** A list parameter's value: the list the value's script gives, else the value alone. */
	private static List<Object> list(String value) {
		if (value == null) {
			return new ArrayList<>();
		}
		try {
			Object v = Script.compileSimpleScript(value).eval();
			if (v instanceof List) {
				return new ArrayList<>((List<?>) v);
			}
		} catch (RuntimeException e) {
			// not a script: the text itself
		}
		return new ArrayList<>(List.of(value));
	}

	private DynamicObjectCollection rows(String entry) {
		return record.getDynamicObjectCollection(entry);
	}

	/**
	 * The script that service flows run as alias(body, head, queryParam): the API's parameters
	 * with a value, replaced by those given; a value starting with $ (e.g. $session.token,
	 * $connection.x) is a variable. In the path, #{name} takes the query parameter name (which
	 * then leaves the query), else the value of the variable name. It returns the response body,
	 * read as JSON when need_format_result is set.
	 */
	public String getInvokeScript() {
		Map<String, Object> query = new LinkedHashMap<>();
		for (DynamicObject p : rows("web_url_params")) {
			if (D.s(p.get("url_param_name")) != null && D.s(p.get("url_param_value")) != null) {
				query.put(p.getString("url_param_name"), p.getBoolean("url_param_is_array") ? list(p.getString("url_param_value")) : p.getString("url_param_value"));
			}
		}
		Map<String, Object> headers = new LinkedHashMap<>();
		String contentType = null;
		for (DynamicObject h : rows("web_req_header")) {
			if (D.s(h.get("req_h_param_name")) != null && D.s(h.get("req_h_param_value")) != null) {
				boolean isContentType = "Content-Type".equalsIgnoreCase(h.getString("req_h_param_name").trim());
				contentType = isContentType ? h.getString("req_h_param_value") : contentType;
				// body type "none" stands for no body, not for a Content-Type
				if (!isContentType || !"none".equals(contentType)) {
					headers.put(h.getString("req_h_param_name").trim(), h.getString("req_h_param_value"));
				}
			}
		}
		List<String> files = new ArrayList<>();
		for (DynamicObject b : rows("web_req_body")) {
			if (IscFieldType.IERP_FILE.getTypeName().equals(b.getString("req_b_param_type"))) {
				files.add(b.getString("req_b_param_name"));
			}
		}
		StringBuilder s = new StringBuilder("// WebAPI ").append(D.s(record.get("number"))).append(": alias(body, head, queryParam)\n");
		s.append("var query = ").append(literal(query)).append(";\n");
		s.append("var headers = ").append(literal(headers)).append(";\n");
		s.append("var data = ").append(literal(new WebReqBody(rows("web_req_body")).getValueParamMap())).append(";\n");
		s.append("var k;\n");
		s.append("if (typeof queryParam == 'object' && queryParam) for (k in queryParam) query[k] = queryParam[k];\n");
		s.append("if (typeof head == 'object' && head) for (k in head) headers[k] = head[k];\n");
		s.append("if (typeof body == 'object' && body) for (k in body) data[k] = body[k];\n");
		s.append("var url = ").append(Json.toString(url)).append(".replace(/#\\{([^}]+)\\}/g, function(m, name) {\n");
		s.append("  if (name in query) { var v = query[name]; delete query[name]; return encodeURIComponent(v); }\n");
		s.append("  return eval(name);\n});\n");
		s.append("var req = {method: ").append(Json.toString(method)).append(", url: url, query: query, headers: headers};\n");
		if (D.x(record.get("is_multipart"))) {
			s.append("var files = ").append(Json.toString(files)).append(";\nreq.form = [];\n");
			s.append("for (k in data) req.form.push({key: k, value: data[k], file: files.indexOf(k) >= 0, filePath: data[k]});\n");
		} else if (!"GET".equals(method) && !"none".equals(contentType)) {
			s.append("req.body = ").append(FormatType.getFormatTypeByContentType(contentType).genScript(null)).append(";\n");
		}
		s.append("var resp = http_request(req);\n");
		s.append("return ").append(D.x(record.get("need_format_result")) ? "JSON.parse(resp.result)" : "resp.result").append(";");
		return s.toString();
	}

	/** A script literal of the value: maps and lists as such, a text starting with $ as the variable it names. */
	private static String literal(Object v) {
		if (v instanceof Map) {
			List<String> items = new ArrayList<>();
			((Map<?, ?>) v).forEach((k, x) -> items.add(Json.toString(String.valueOf(k)) + ": " + literal(x)));
			return "{" + String.join(", ", items) + "}";
		}
		if (v instanceof List) {
			List<String> items = new ArrayList<>();
			((List<?>) v).forEach(x -> items.add(literal(x)));
			return "[" + String.join(", ", items) + "]";
		}
		return v instanceof String && ((String) v).startsWith("$") ? (String) v : Json.toString(v);
	}
}
