/*
 * Holds one HTTP request, either set through setters or parsed from curl text. The curl
 * constructor splits the text with tokens, then walks the options to fill in the method, headers,
 * body, form items and URL. getContentType, bodyIsFormData and getDataMap derive their results
 * from the stored headers and body. CurlGenerator writes the request back out as curl.
 */
package kd.isc.iscb.platform.core.api.quick;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.annotation.JSONField;

import kd.isc.iscb.platform.core.api.webapi.FormatType;

/**
 * 一个 HTTP 请求：方法、地址、请求头、请求体（或 multipart 表单项），及示例响应。可由 curl 命令解析得到。
 */
public class HttpItem {
	private String httpMethod = "GET";
	private UrlItem urlItem = new UrlItem();
	/**
	 * Keeps headers in insertion order; a repeated name keeps its first position but takes the
	 * last value.
	 */
	private Map<String, String> headers = new LinkedHashMap<>();
	private String body;
	private List<FormItem> formItemList = new ArrayList<>();
	private String resp;

	public HttpItem() {
	}

	/**
	 * Reads a curl command: -X/--request, the url, -H/--header, -d/--data* (repeated ones joined
	 * by &amp;), -F/--form (k=v, k=@file), -b/--cookie; other options are left out. Quotes and
	 * backslash line continuations (\n or \r\n) are read as a shell does. Without -X the method is
	 * POST when there is a body, else GET.
	 */
	public HttpItem(String curl) {
		List<String> args = tokens(curl);
		String method = null;
		String url = null;
		for (int i = args.isEmpty() || !"curl".equals(args.get(0)) ? 0 : 1; i < args.size(); i++) {
			String arg = args.get(i);
			// Past the last word, next is the empty string, so an option at the very end reads an
			// empty value.
			String next = i + 1 < args.size() ? args.get(i + 1) : "";
			switch (arg) {
			case "-X":
			case "--request":
				method = next;
				i++;
				break;
			case "-H":
			case "--header":
				int colon = next.indexOf(':');
				// A header with no colon, or one that starts with a colon, is dropped.
				if (colon > 0) {
					headers.put(next.substring(0, colon).trim(), next.substring(colon + 1).trim());
				}
				i++;
				break;
			case "-d":
			case "--data":
			case "--data-raw":
			case "--data-binary":
			case "--data-urlencode":
				// Repeated data options are joined: -d a=1 -d b=2 gives the body a=1&b=2.
				body = body == null ? next : body + "&" + next;
				i++;
				break;
			case "-F":
			case "--form":
				int eq = next.indexOf('=');
				String value = eq < 0 ? "" : next.substring(eq + 1);
				// file=@/tmp/a.txt gives key file with filePath /tmp/a.txt; k=v gives value v; a
				// bare k gives key k with value "".
				formItemList.add(new FormItem(eq < 0 ? next : next.substring(0, eq), value.startsWith("@") ? value.substring(1) : value, value.startsWith("@")));
				i++;
				break;
			case "-b":
			case "--cookie":
				// The cookie becomes the Cookie header and replaces any earlier one.
				headers.put("Cookie", next);
				i++;
				break;
			default:
				// The first word that does not start with - is taken as the URL, and later such
				// words are ignored.
				if (url == null && !arg.startsWith("-")) {
					url = arg;
				}
			}
		}
		// Without -X: -d a=1 gives POST, -F alone gives POST, and a bare URL gives GET; a given
		// method is upper-cased.
		httpMethod = method != null ? method.toUpperCase() : body != null || !formItemList.isEmpty() ? "POST" : "GET";
		urlItem = new UrlItem(url);
	}

	/** The words of a shell command line. */
	static List<String> tokens(String s) {
		List<String> out = new ArrayList<>();
		StringBuilder word = null;
		for (int i = 0; s != null && i < s.length(); i++) {
			char c = s.charAt(i);
			// Outside quotes, a backslash before a newline or CRLF removes the line break, and
			// before any other character keeps that character as written.
			if (c == '\\' && i + 1 < s.length()) {
				char n = s.charAt(++i);
				if (n == '\r' && i + 1 < s.length() && s.charAt(i + 1) == '\n') {
					i++;
				} else if (n != '\n' && n != '\r') {
					word = (word == null ? new StringBuilder() : word).append(n);
				}
			} else if (c == '\'') {
				// Inside single quotes everything is literal up to the next quote; an unclosed
				// quote runs to the end of the text.
				int end = s.indexOf('\'', i + 1);
				end = end < 0 ? s.length() : end;
				word = (word == null ? new StringBuilder() : word).append(s, i + 1, end);
				i = end;
			} else if (c == '"') {
				// Inside double quotes a backslash escapes only " \ $ and `; the word is created
				// even when empty, so "" yields an empty word.
				word = word == null ? new StringBuilder() : word;
				for (i++; i < s.length() && s.charAt(i) != '"'; i++) {
					if (s.charAt(i) == '\\' && i + 1 < s.length() && "\"\\$`".indexOf(s.charAt(i + 1)) >= 0) {
						i++;
					}
					word.append(s.charAt(i));
				}
			} else if (Character.isWhitespace(c)) {
				// Only whitespace outside quotes ends a word, so adjacent parts join: a'b'"c"
				// gives abc.
				if (word != null) {
					out.add(word.toString());
					word = null;
				}
			} else {
				word = (word == null ? new StringBuilder() : word).append(c);
			}
		}
		if (word != null) {
			out.add(word.toString());
		}
		return out;
	}

	public String getHttpMethod() {
		return httpMethod;
	}

	public void setHttpMethod(String httpMethod) {
		this.httpMethod = httpMethod;
	}

	public UrlItem getUrlItem() {
		return urlItem;
	}

	public void setUrlItem(UrlItem urlItem) {
		this.urlItem = urlItem;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public List<FormItem> getFormItemList() {
		return formItemList;
	}

	public void setFormItemList(List<FormItem> formItemList) {
		this.formItemList = formItemList;
	}

	/** A sample of the response body, or null. */
	public String getResp() {
		return resp;
	}

	public void setResp(String resp) {
		this.resp = resp;
	}

	/** The Content-Type header (any case), or null. */
	@JSONField(serialize = false)
	public String getContentType() {
		// Returns the first match in insertion order, so content-type: application/json counts.
		for (Map.Entry<String, String> h : headers.entrySet()) {
			if ("Content-Type".equalsIgnoreCase(h.getKey())) {
				return h.getValue();
			}
		}
		return null;
	}

	public boolean bodyIsFormData() {
		// Form items, or a Content-Type containing multipart/form-data, both make it true;
		// CurlGenerator and IscHttpFuncGenerator then use the form items instead of the body.
		return !formItemList.isEmpty() || getContentType() != null && getContentType().toLowerCase().contains("multipart/form-data");
	}

	/** The body read in the format of its Content-Type, or null without a body. */
	@JSONField(serialize = false)
	public Map<String, Object> getDataMap() {
		// A blank body gives null; otherwise the FormatType chosen by getContentType parses it.
		return body == null || body.trim().isEmpty() ? null : FormatType.getFormatTypeByContentType(getContentType()).parse(body);
	}
}
