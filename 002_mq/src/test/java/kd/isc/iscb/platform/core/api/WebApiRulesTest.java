/*
 * Checks the WebAPI helpers on fixed inputs with no server: each test builds a request, body or
 * document, runs it through the code and compares the result with a literal. Requests round-trip
 * through generated curl text, bodies through script-built XML and form text, URL templates
 * through Format.parse, body rows through WebReqBody, and an OpenAPI file through
 * SwaggerApiParser. The OpenAPI test reads its file from a relative path, so it depends on the
 * working directory.
 */
package kd.isc.iscb.platform.core.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Host;
import kd.isc.iscb.platform.core.api.parsers.SwaggerApiParser;
import kd.isc.iscb.platform.core.api.parsers.model.SwaggerModel;
import kd.isc.iscb.platform.core.api.quick.CurlGenerator;
import kd.isc.iscb.platform.core.api.quick.HttpItem;
import kd.isc.iscb.platform.core.api.quick.UrlItem;
import kd.isc.iscb.platform.core.api.webapi.FormatType;
import kd.isc.iscb.platform.core.api.webapi.WebReqBody;
import kd.isc.iscb.util.format.Format;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.Script;

/** The rules the WebAPI jobs rest on: curl text, body formats, url templates, body rows, the OpenAPI reader. */
class WebApiRulesTest {

	@Test
	void curlTextReadsBackAsTheSameRequestAndInfersTheMethod() {
		HttpItem item = new HttpItem();
		item.setHttpMethod("PUT");
		item.setUrlItem(new UrlItem("http://127.0.0.1:9/a/b?ids=1&ids=2&q=x%20y"));
		item.getHeaders().put("X-Note", "it's \"quoted\"");
		item.setBody("{\"a\": 1}");
		// The generated curl text gets CRLF line endings, so the parser must accept either ending;
		// the request read back must match in method, query, headers and JSON body.
		HttpItem back = new HttpItem(new CurlGenerator().generate(item).replace("\n", "\r\n"));
		assertEquals("PUT", back.getHttpMethod());
		// The repeated ids gather into one list, and the %20 in the query decodes to a space.
		assertEquals(Map.of("ids", List.of("1", "2"), "q", "x y"), back.getUrlItem().getQueryParamMap());
		// When the URL is rebuilt, that space is written as + rather than %20.
		assertEquals("http://127.0.0.1:9/a/b?ids=1&ids=2&q=x+y", back.getUrlItem().getUrl());
		assertEquals(item.getHeaders(), back.getHeaders());
		// The body text reads back as a map whose value is the integer 1.
		assertEquals(Map.of("a", 1), back.getDataMap());

		// There is no method flag here: the -F parts make it POST, @ marks a file path whose space
		// survives inside the quotes, and --compressed does not break parsing.
		HttpItem form = new HttpItem("curl \"http://h:1/up\" -H 'Content-Type: multipart/form-data' -F 'f=@/tmp/a b.txt' -F t=v --compressed");
		assertEquals("POST", form.getHttpMethod());
		assertTrue(form.bodyIsFormData() && form.getFormItemList().get(0).isFile());
		assertEquals("/tmp/a b.txt v", form.getFormItemList().get(0).getFilePath() + " " + form.getFormItemList().get(1).getValue());
		// With only a header and no body, the method defaults to GET.
		assertEquals("GET", new HttpItem("curl http://h/x -H 'A: 1'").getHttpMethod());
	}

	@Test
	void bodyFormatsWriteDataAndReadItBack() {
		Map<String, Object> data = Map.of("order", Map.of("n", List.of("1", "2"), "note", "a<b"));
		// XML.genScript(null) gives an expression that turns the variable data into XML text; the
		// test wraps it in a small script and runs it through Script.
		String xml = (String) Script.compile("var data = " + Json.toString(data) + ";\nreturn " + FormatType.XML.genScript(null) + ";").eval();
		// A list writes one element per item, and < is escaped as &lt;.
		assertTrue(xml.startsWith("<order>") && xml.contains("<n>1</n><n>2</n>") && xml.contains("a&lt;b"), xml);
		// A content type with a charset parameter still picks the XML format, and parsing gives
		// back the same nested map with its lists.
		assertEquals(data, FormatType.getFormatTypeByContentType("text/xml; charset=UTF-8").parse(xml));
		String form = (String) Script.compile("var data = {a: 'x y', b: 2};\nreturn " + FormatType.FORM.genScript(null) + ";").eval();
		// Form encoding writes the space as %20 and the number 2 as text.
		assertEquals("a=x%20y&b=2", form);
		// Parsing form text gives every value as a string, so b comes back as "2".
		assertEquals(Map.of("a", "x y", "b", "2"), FormatType.getFormatTypeByContentType("application/x-www-form-urlencoded").parse(form));
		// A content type that matches no format falls back to JSON.
		assertEquals(FormatType.JSON, FormatType.getFormatTypeByContentType("none"));
		// Parsing null as JSON gives an empty map, not null.
		assertEquals(Map.of(), FormatType.JSON.parse(null));
	}

	@Test
	void urlTemplatesExpandVariablesAndRefuseBadSyntax() {
		// A #{...} name is a path into the variable map: $connection.tenant resolves through the
		// nested map, and the missing id expands to empty text.
		assertEquals("/t/acme/o/", Format.parse("/t/#{$connection.tenant}/o/#{id}", Map.of("$connection", Map.of("tenant", "acme"))));
		assertEquals(null, Format.parse(null, Map.of()));
		// An unclosed #{ and a blank name are both refused with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> Format.parse("/o/#{id", Map.of()));
		assertThrows(IllegalArgumentException.class, () -> Format.parse("/o/#{ }", Map.of()));
	}

	@Test
	void bodyRowsRebuildTheNestedTypedBody() {
		// The rows belong to a new isc_apic_webapi record, so they carry the web_req_body columns.
		DynamicObjectCollection rows = new DynamicObject(Host.meta().entity("isc_apic_webapi")).getDynamicObjectCollection("web_req_body");
		// Each row has an id and a parent id; pid 0 marks a top-level field, so order holds qty
		// and tags, and lines holds price.
		row(rows, 1, 0, "order", "STRUCT", false, null, null);
		row(rows, 2, 1, "qty", "int", false, "3", "4");
		row(rows, 3, 1, "tags", "string", true, "a", null);
		row(rows, 4, 0, "lines", "STRUCT", true, null, null);
		row(rows, 5, 4, "price", "decimal", false, "9.5", null);
		row(rows, 6, 0, "ok", "boolean", false, "true", null);
		// The example map uses each row's example: STRUCT gives an object, the array flag wraps a
		// field in a list, and int, decimal and boolean text become 3, 9.5 and true.
		assertEquals("{\"order\":{\"qty\":3,\"tags\":[\"a\"]},\"lines\":[{\"price\":9.5}],\"ok\":true}", Json.toString(new WebReqBody(rows).getExampleParamMap()));
		// The value map keeps only fields that have a value, with their parents: qty's 4 under
		// order; every other row drops out.
		assertEquals("{\"order\":{\"qty\":4}}", Json.toString(new WebReqBody(rows).getValueParamMap()));
	}

	/**
	 * Adds one body row, filling each column that WebReqBody reads.
	 */
	private static void row(DynamicObjectCollection rows, long id, long pid, String name, String type, boolean array, String example, String value) {
		DynamicObject r = rows.addNew();
		r.set("id", id);
		r.set("pid", pid);
		r.set("req_b_param_name", name);
		r.set("req_b_param_type", type);
		r.set("req_b_param_is_array", array);
		r.set("req_b_param_example", example);
		r.set("req_b_param_value", value);
	}

	@Test
	void openApiReaderGivesOneModelAnOperationAndRefusesOtherDocuments() throws Exception {
		// Renames the /orders path so it carries an {id} parameter, which the model must turn into
		// a template variable.
		List<?> models = new SwaggerApiParser().parseMulti(Files.readString(Path.of("../examples/webapi-openapi.yaml")).replace("/orders:", "/orders/{id}:"));
		SwaggerModel get = (SwaggerModel) models.get(0);
		// The path's {id} becomes #{id}, and the document's server entry gives the URL prefix.
		assertEquals("GET /v1/orders/#{id} http://127.0.0.1:18080", get.getMethod() + " " + get.getUrlItem().getPath() + " " + get.getUrlItem().getUrlPrefix());
		assertEquals("status=open", get.getUrlParams().get(0).getName() + "=" + get.getUrlParams().get(0).getDefaultValue());
		assertTrue(get.getHeaders().get(0).isRequired());
		// The third response field is an array whose second property is price.
		assertTrue(get.getResponses().get(2).isArray() && "price".equals(get.getResponses().get(2).getProperties().get(1).getName()));
		assertEquals("Content-Type=application/json", ((SwaggerModel) models.get(1)).getHeaders().get(0).getName() + "=" + ((SwaggerModel) models.get(1)).getHeaders().get(0).getDefaultValue());
		// A Swagger 2.0 document is refused with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> new SwaggerApiParser().parseMulti("swagger: '2.0'\ninfo: {title: x, version: '1'}\npaths: {}"));
	}
}
