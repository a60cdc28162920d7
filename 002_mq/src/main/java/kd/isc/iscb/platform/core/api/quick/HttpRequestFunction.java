/*
 * Sends req through one shared JDK HttpClient and returns the response as a map. send builds the
 * URL with the query, copies the headers, and holds Content-Type aside. It then builds a multipart
 * body from form, or a text body from body, sends the request, and collects the headers, cookies,
 * decoded text and status. call is the script entry and passes its first argument to send.
 */
package kd.isc.iscb.platform.core.api.quick;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.isc.iscb.platform.core.api.webapi.Util;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * http_request(req)：发出一个 HTTP 请求。req 为 {method, url, query, headers, body, form}：query 的参数加在地址后，
 * body 为文本（对象按 JSON 写出），form 为 multipart 表单项 [{key, value, file, filePath}]（文件按路径或地址读取）。
 * 返回 {result: 响应体文本, headers: 响应头, cookies: 响应的 Cookie, responseCode: 状态码}。
 */
public class HttpRequestFunction implements NativeFunction {
	/**
	 * Built once and reused by every call: HTTP/1.1 with a 10-second connect timeout.
	 */
	private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).connectTimeout(Duration.ofSeconds(10)).build();
	/** Headers the JDK client sets itself. */
	private static final Set<String> OWN_HEADERS = Set.of("connection", "content-length", "expect", "host", "upgrade");

	@SuppressWarnings("unchecked")
	@Override
	public Object call(Object... args) {
		return send((Map<String, Object>) args[0]);
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> send(Map<String, Object> req) {
		UrlItem url = new UrlItem(D.s(req.get("url")));
		if (req.get("query") instanceof Map) {
			for (Map.Entry<String, Object> q : ((Map<String, Object>) req.get("query")).entrySet()) {
				// Query entries with null values are left out.
				if (q.getValue() != null) {
					url.getQueryParamMap().put(q.getKey(), q.getValue());
				}
			}
		}
		// Each request may take up to 30 seconds.
		HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url.getUrl())).timeout(Duration.ofSeconds(30));
		String contentType = null;
		Map<String, Object> headers = req.get("headers") instanceof Map ? (Map<String, Object>) req.get("headers") : Map.of();
		for (Map.Entry<String, Object> h : headers.entrySet()) {
			if (h.getValue() != null && !OWN_HEADERS.contains(h.getKey().toLowerCase())) {
				// Content-Type is held back so a multipart request can replace it with one that
				// carries the boundary.
				if ("content-type".equalsIgnoreCase(h.getKey())) {
					contentType = h.getValue().toString();
				} else {
					builder.header(h.getKey(), h.getValue().toString());
				}
			}
		}
		byte[] body = null;
		if (req.get("form") instanceof List) {
			// Reuses a boundary given in the header: "multipart/form-data; boundary=abc" yields
			// abc, which is everything after the 9 characters of boundary=. Otherwise
			// Util.newBoundary supplies one.
			String boundary = contentType != null && contentType.contains("boundary=") ? contentType.substring(contentType.indexOf("boundary=") + 9) : Util.newBoundary();
			contentType = Util.generateMultipartContentType(boundary);
			body = multipart((List<Map<String, Object>>) req.get("form"), boundary);
		} else if (req.get("body") != null) {
			Object v = req.get("body");
			body = (v instanceof String ? (String) v : Json.toString(v)).getBytes(StandardCharsets.UTF_8);
		}
		if (contentType != null) {
			builder.header("Content-Type", contentType);
		}
		// A missing method means GET; the given method is upper-cased.
		String method = D.s(req.get("method")) == null ? "GET" : D.s(req.get("method")).toUpperCase();
		builder.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
		HttpResponse<byte[]> response;
		try {
			response = CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray());
		} catch (Exception e) {
			// Any exception from sending ends the call, which throws what D.e returns.
			throw D.e(e);
		}
		Map<String, Object> respHeaders = new LinkedHashMap<>();
		// A header with several values becomes one string joined by ", ".
		response.headers().map().forEach((k, v) -> respHeaders.put(k, String.join(", ", v)));
		Map<String, Object> cookies = new LinkedHashMap<>();
		for (String c : response.headers().allValues("set-cookie")) {
			// Keeps the name=value before the first semicolon: "sid=abc; Path=/" gives sid with
			// abc; a later cookie with the same name replaces the earlier one.
			String pair = c.split(";", 2)[0];
			int eq = pair.indexOf('=');
			if (eq > 0) {
				cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
			}
		}
		Map<String, Object> out = new LinkedHashMap<>();
		// Decodes the body in the charset named by the response Content-Type, or in UTF-8 when
		// none is named.
		out.put("result", new String(response.body(), charset(response.headers().firstValue("content-type").orElse(""))));
		out.put("headers", respHeaders);
		out.put("cookies", cookies);
		out.put("responseCode", response.statusCode());
		return out;
	}

	private static Charset charset(String contentType) {
		int i = contentType.toLowerCase().indexOf("charset=");
		try {
			// "text/html; charset=\"GBK\"" gives GBK; an unknown or malformed name makes
			// Charset.forName throw, and the catch falls back to UTF-8.
			return i < 0 ? StandardCharsets.UTF_8 : Charset.forName(contentType.substring(i + 8).split(";")[0].trim().replace("\"", ""));
		} catch (RuntimeException e) {
			return StandardCharsets.UTF_8;
		}
	}

	private static byte[] multipart(List<Map<String, Object>> form, String boundary) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			for (Map<String, Object> item : form) {
				boolean file = D.x(item.get("file"));
				String path = D.s(item.get("filePath"));
				// The file name is the last path segment after / or \, e.g. /tmp/a.txt gives
				// a.txt.
				String name = path == null ? "" : path.replaceAll(".*[/\\\\]", "");
				// Each part starts with the boundary line and a Content-Disposition naming the
				// key; a file part adds its filename and application/octet-stream.
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + item.get("key") + "\"" + (file ? "; filename=\"" + name + "\"\r\nContent-Type: application/octet-stream" : "") + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
				if (file) {
					// File bytes are streamed from the temp-file cache, using filePath as the key.
					try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(path)) {
						in.transferTo(out);
					}
				} else {
					out.write(String.valueOf(item.get("value") == null ? "" : item.get("value")).getBytes(StandardCharsets.UTF_8));
				}
				out.write("\r\n".getBytes(StandardCharsets.UTF_8));
			}
			// The closing boundary ends with -- to close the multipart body.
			out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw D.e(e);
		}
		return out.toByteArray();
	}
}
