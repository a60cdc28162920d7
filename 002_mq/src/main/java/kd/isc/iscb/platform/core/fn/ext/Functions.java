package kd.isc.iscb.platform.core.fn.ext;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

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
		if (done) {
			return;
		}
		Script.register("query_list", new QueryList());
		Script.register("String.parseXml", (NativeFunction) args -> FlatObjectToMapOrList.xmlToMap(parseXml(D.s(args[0])).getDocumentElement()));
		Script.register("String.PrettyXml", (NativeFunction) args -> prettyXml(D.s(args[0])));
		done = true;
	}

	private static Document parseXml(String xml) {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			throw D.e(e);
		}
	}

	/** The XML text indented, two spaces a level. */
	private static String prettyXml(String xml) {
		try {
			Document doc = parseXml(xml.replaceAll(">\\s+<", "><"));
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(doc), new StreamResult(w));
			return w.toString().trim();
		} catch (Exception e) {
			throw D.e(e);
		}
	}
}
