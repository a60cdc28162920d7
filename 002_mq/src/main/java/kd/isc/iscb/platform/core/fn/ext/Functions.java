/*
 * Registers the platform's extra script functions once per process: query_list, http_request and
 * two XML helpers. String.parseXml parses text into a DOM, turns the root element into a value
 * with xmlToMap and, when that value is a map, wraps it in a ParsedXml that keeps the source text.
 * String.PrettyXml takes either such a wrapper or plain text, parses it again and writes it back
 * indented.
 */
package kd.isc.iscb.platform.core.fn.ext;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import kd.isc.iscb.platform.core.api.quick.HttpRequestFunction;
import kd.isc.iscb.platform.core.dc.e.FlatObjectToMapOrList;
import kd.isc.iscb.util.connector.s.QueryList;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 平台扩展函数：注册到脚本引擎，所有脚本可用。可重复调用。
 */
public class Functions {
	private static volatile boolean done;

	public static synchronized void init() {
		// init is synchronized and done is set only after every registration, so a second call
		// returns at once and a concurrent call waits rather than registering twice.
		if (done) {
			return;
		}
		Script.register("query_list", new QueryList());
		Script.register("String.parseXml", (NativeFunction) args -> parsed(D.s(args[0])));
		// A ParsedXml is formatted from the text it was parsed from, not from its map entries, so
		// changes made to the map do not reach the output.
		Script.register("String.PrettyXml", (NativeFunction) args -> prettyXml(args[0] instanceof ParsedXml ? ((ParsedXml) args[0]).xml : D.s(args[0])));
		Script.register("http_request", new HttpRequestFunction());
		done = true;
	}

	/** What String.parseXml gives for an element with content: its map, which String.PrettyXml takes back as the XML. */
	private static class ParsedXml extends LinkedHashMap<String, Object> {
		private static final long serialVersionUID = 1L;
		/**
		 * The exact text given to String.parseXml.
		 */
		private final String xml;

		ParsedXml(String xml, Map<String, Object> content) {
			super(content);
			this.xml = xml;
		}
	}

	@SuppressWarnings("unchecked")
	private static Object parsed(String xml) {
		Object v = FlatObjectToMapOrList.xmlToMap(parseXml(xml).getDocumentElement());
		// When xmlToMap gives something other than a map, it is returned unwrapped, and PrettyXml
		// later receives it through D.s as text.
		return v instanceof Map ? new ParsedXml(xml, (Map<String, Object>) v) : v;
	}

	/** The XML text as a document; a DOCTYPE is refused (no outside entities are read). */
	public static Document parseXml(String xml) {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			// With this Xerces feature any input that holds a DOCTYPE fails to parse, so no
			// external entities are resolved.
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			throw D.e(e);
		}
	}

	/** The XML text indented, two spaces a level. */
	private static String prettyXml(String xml) {
		try {
			// Whitespace between tags is dropped first, or the old indentation would stay as text
			// nodes beside the new one; e.g. "<a>\n  <b/>\n</a>" becomes "<a><b/></a>" before
			// indenting.
			Document doc = parseXml(xml.replaceAll(">\\s+<", "><"));
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			// The indent width, a property read by the JDK's built-in transformer.
			t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(doc), new StreamResult(w));
			return w.toString().trim();
		} catch (Exception e) {
			throw D.e(e);
		}
	}
}
