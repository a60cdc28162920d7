/*
 * Holds a request address split into prefix, path and query parameters, and joins them back
 * together. The string constructor parses a URL into the three parts and folds repeated query
 * names into a list. getUrl rebuilds the address, URL-encoding each name and value and writing one
 * pair per list element. Between the two, callers can change the parts through the setters or
 * through the live map that getQueryParamMap returns.
 */
package kd.isc.iscb.platform.core.api.quick;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 一个请求地址：前缀（协议://主机:端口）、路径与查询参数（同名参数多次出现时值为列表）。
 */
public class UrlItem {
	private String urlPrefix = "";
	private String path = "";
	private Map<String, Object> queryParamMap = new LinkedHashMap<>();

	public UrlItem() {
	}

	@SuppressWarnings("unchecked")
	public UrlItem(String url) {
		String u = url == null ? "" : url.trim();
		// The query is cut at the first '?' before the scheme is searched, so a '://' inside the
		// query is never taken for the scheme.
		int q = u.indexOf('?');
		String query = q < 0 ? "" : u.substring(q + 1);
		u = q < 0 ? u : u.substring(0, q);
		int scheme = u.indexOf("://");
		int slash = u.indexOf('/', scheme < 0 ? 0 : scheme + 3);
		urlPrefix = scheme < 0 ? "" : slash < 0 ? u : u.substring(0, slash);
		path = scheme < 0 ? u : slash < 0 ? "" : u.substring(slash);
		for (String pair : query.split("&")) {
			if (!pair.isEmpty()) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
				Object old = queryParamMap.get(name);
				if (old instanceof List) {
					((List<Object>) old).add(value);
				} else {
					// A second value for a name turns the single string into a mutable list of
					// both, and later values are appended to it, so a=1&a=2&a=3 yields [1, 2, 3].
					queryParamMap.put(name, old == null ? value : new ArrayList<>(List.of(old, value)));
				}
			}
		}
	}

	public String getUrlPrefix() {
		return urlPrefix;
	}

	public void setUrlPrefix(String urlPrefix) {
		this.urlPrefix = urlPrefix;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public Map<String, Object> getQueryParamMap() {
		return queryParamMap;
	}

	public void setQueryParamMap(Map<String, Object> queryParamMap) {
		this.queryParamMap = queryParamMap;
	}

	/** Prefix, path and the query, encoded; a list value repeats its name. */
	@JSONField(serialize = false)
	public String getUrl() {
		StringBuilder sb = new StringBuilder(urlPrefix).append(path);
		char sep = '?';
		for (Map.Entry<String, Object> e : queryParamMap.entrySet()) {
			// A null value is written as an empty value, and an empty list writes nothing for its
			// name.
			for (Object v : e.getValue() instanceof List ? (List<?>) e.getValue() : List.of(e.getValue() == null ? "" : e.getValue())) {
				sb.append(sep).append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(String.valueOf(v), StandardCharsets.UTF_8));
				sep = '&';
			}
		}
		return sb.toString();
	}
}
