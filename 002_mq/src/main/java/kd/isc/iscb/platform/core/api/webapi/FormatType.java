package kd.isc.iscb.platform.core.api.webapi;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

import kd.isc.iscb.platform.core.dc.e.FlatObjectToMapOrList;
import kd.isc.iscb.platform.core.fn.ext.Functions;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * 请求体与响应体的格式：由对象（脚本变量 data）写出报文的脚本表达式，及把报文读为对象。
 */
public enum FormatType {
	JSON("JSON.stringify(data, null, 2)"),
	/** One element a key (a list repeats it), the object's keys nested. */
	XML("(function x(o) { var s = ''; for (var k in o) { var a = o[k] instanceof Array ? o[k] : [o[k]];"
			+ " for (var i = 0; i < a.length; i++) { var v = a[i]; s += '<' + k + '>' + (v !== null && typeof v == 'object' ? x(v)"
			+ " : String(v == null ? '' : v).replace(/&/g, '&amp;').replace(/</g, '&lt;')) + '</' + k + '>'; } } return s; })(data)"),
	/** application/x-www-form-urlencoded (and the fields of multipart/form-data). */
	FORM("(function(o) { var p = []; for (var k in o) { p.push(encodeURIComponent(k) + '=' + encodeURIComponent(o[k] == null ? '' : o[k])); } return p.join('&'); })(data)");

	private final String script;

	FormatType(String script) {
		this.script = script;
	}

	/** By what the Content-Type names: xml, x-www-form-urlencoded or multipart; JSON for any other (also for none). */
	public static FormatType getFormatTypeByContentType(String contentType) {
		String ct = contentType == null ? "" : contentType.toLowerCase();
		return ct.contains("xml") ? XML : ct.contains("x-www-form-urlencoded") || ct.contains("multipart") ? FORM : JSON;
	}

	/** A script expression that writes the object in the variable data as text of this format. */
	public String genScript(String jsonText) {
		return script;
	}

	/** The text read as an object: JSON's object, XML's root as {name: content}, a form's fields; empty for none. */
	@SuppressWarnings("unchecked")
	public Map<String, Object> parse(String text) {
		Map<String, Object> map = new LinkedHashMap<>();
		if (D.s(text) == null) {
			return map;
		}
		if (this == JSON) {
			return (Map<String, Object>) Json.toObject(text);
		}
		if (this == XML) {
			Element root = Functions.parseXml(text.trim()).getDocumentElement();
			map.put(root.getNodeName(), FlatObjectToMapOrList.xmlToMap(root));
			return map;
		}
		for (String pair : text.trim().split("&")) {
			int eq = pair.indexOf('=');
			map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return map;
	}
}
