/*
 * Drives the WebAPI forms end to end through the runner: Swagger import, saving and running an
 * invoke script, the list's guards and log links, the request test bench and the variable picker.
 * One echo server per class answers the requests. Runs.runOn resets the host before each run,
 * while calling Runner.run directly continues the same session.
 */
package kd.isc.iscb.formplugin.apic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.formplugin.Runs;
import kd.isc.iscb.platform.core.IscScript;
import replacement.echo.EchoServer;

/** The WebAPI jobs through the runner (seed: examples/webapi-seed.json, its link on an echo server on a free port). */
class WebApiJobsTest {
	static EchoServer echo;
	/**
	 * Scheme, loopback host and the echo server's port; tests compare stored URL prefixes and sent
	 * URLs against it.
	 */
	static String base;
	static String seed;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system choose a free port, read back with getPort.
		echo = EchoServer.start(0);
		base = "http://127.0.0.1:" + echo.getPort();
		// Every occurrence of the text 18080 in the seed file becomes the echo server's port.
		seed = Files.readString(Path.of("../examples/webapi-seed.json")).replace("18080", String.valueOf(echo.getPort()));
	}

	@AfterAll
	static void stop() {
		echo.stop();
	}

	static List<String> run(String... actions) {
		return Runs.runOn(seed, actions);
	}

	static DynamicObject webApi(String number) {
		return Host.store().load("isc_apic_webapi", new QFilter("number", "=", number)).get(0);
	}

	static List<String> varNames(String model) {
		// Collects each var_name value up to the next comma or closing brace, in order, e.g.
		// "{var_name=$a, var_type=x}" gives [$a].
		return java.util.regex.Pattern.compile("var_name=([^,}]*)").matcher(model).results().map(m -> m.group(1)).toList();
	}

	static boolean has(List<String> out, String prefix) {
		return out.stream().anyMatch(l -> l.startsWith(prefix));
	}

	@Test
	void swaggerImportPicksOneOperationIntoANewWebApi() {
		// Parse is tried with no input, then with text that is not a full document, then with the
		// uploaded file; select_opers is tried with no row marked, then after marking row 1.
		List<String> out = run("list isc_apic_webapi", "op import_by_swagger", "op parse", "type codeeditap swagger: '2.0'", "op parse",
				"upload attachmentpanelap ../examples/webapi-openapi.yaml", "op parse", "op select_opers", "cell entryentity operation 1", "op select_opers",
				"click group", "select 3201", "op returndata", "op save");
		assertTrue(out.contains("tip: 请输入或选择文件"), out::toString);
		assertTrue(has(out, "message: 导入的文件无法正确解析成Swagger"), out::toString);
		assertTrue(has(out, "message: 请选择要导入的操作"), out::toString);
		// Clicking group opens a picker limited to the one allowed group id.
		assertTrue(out.contains("filter: id in [3201]"), out::toString);
		assertTrue(has(out, "op save: ok ["), out::toString);
		DynamicObject api = webApi("create_order");
		assertEquals("POST /v1/orders " + base, api.getString("method") + " " + api.getString("url_path") + " " + api.getString("url_prefix"));
		assertEquals("Content-Type=application/json", api.getDynamicObjectCollection("web_req_header").get(0).getString("req_h_param_name") + "="
				+ api.getDynamicObjectCollection("web_req_header").get(0).getString("req_h_param_value"));
		assertEquals(List.of("number", "qty", "lines", "item", "price"), api.getDynamicObjectCollection("web_req_body").stream().map(r -> r.getString("req_b_param_name")).toList());
		assertTrue(api.getString("invoke_script_tag").contains("http_request(req)"));
	}

	@Test
	void webApiSaveChecksAndItsInvokeScriptCallsTheApi() {
		// The first save lacks a Content-Type header, the second has an unclosed #{ in the path,
		// and the third, with the path fixed and a group set, succeeds.
		List<String> out = run("open isc_apic_webapi", "set number push", "set method POST", "set url_path /orders/#{id}", "op save",
				"entry web_req_header 0 req_h_param_name Content-Type", "entry web_req_header 0 req_h_param_value application/json",
				"entry web_req_header 1 req_h_param_name X-Token", "entry web_req_header 1 req_h_param_value $session.token",
				"entry web_req_body 0 req_b_param_name qty", "entry web_req_body 0 req_b_param_type int", "entry web_req_body 0 req_b_param_value 3",
				"set url_path /orders/#{id", "op save", "set url_path /orders/#{id}", "set group 3201", "op save");
		assertTrue(out.contains("tip: 请求头中必须包含Content-Type，且参数值应使用常量赋值"), out::toString);
		assertTrue(has(out, "message: 保存失败。 | java.lang.IllegalArgumentException"), out::toString);
		assertTrue(has(out, "op save: ok ["), out::toString);
		String script = webApi("push").getString("invoke_script_tag");
		// id fills the path variable, and $session.token is what the X-Token header refers to.
		Map<String, Object> ctx = Map.of("body", Map.of("note", "n"), "queryParam", Map.of("id", 7, "v", 1), "$session", Map.of("token", "t-1"));
		// The script's result is parsed as JSON holding the path, query, headers and json of the
		// request the echo server received.
		Map<?, ?> echoed = (Map<?, ?>) JSON.parse((String) IscScript.compile(script, ctx).eval(ctx));
		assertEquals("/orders/7", echoed.get("path"));
		// id is used up by the path, so only v stays in the query, as text.
		assertEquals(Map.of("v", "1"), echoed.get("query"));
		assertEquals("t-1", ((Map<?, ?>) echoed.get("headers")).get("X-token"));
		// The constant qty, typed int, is merged with the note passed in the body.
		assertEquals(Map.of("qty", 3, "note", "n"), echoed.get("json"));
	}

	@Test
	void webApiListRefusesNewOutsideAWebApiSourceAndOpensLogs() {
		// Node 3202 is a source where new is refused and 3201 one where it opens; show_log on 3301
		// filters logs by that API's number, and view_webapi_imp filters imports by resource type.
		List<String> out = run("list isc_apic_webapi", "node treeview 3202", "op new", "node treeview 3201", "op new", "close", "select 3301", "op show_log",
				"close", "op view_webapi_imp", "close", "list isc_apic_webapi source_app=crm", "op new");
		assertTrue(out.contains("tip: 只允许选择连接类型为WebApi类的数据源，再新增"), out::toString);
		assertTrue(out.contains("op new: cancelled"), out::toString);
		assertTrue(out.contains("filter: api in [get_stock]"), out::toString);
		assertTrue(out.contains("filter: res_type like '%(isc_apic_webapi)'"), out::toString);
		// A list opened with source_app passes it on to the new form.
		assertTrue(out.contains("open isc_apic_webapi MainNewTabPage {source_app=crm}"), out::toString);
	}

	@Test
	void testBenchSendsLogsWithoutPasswordsReleasesAndReopens() {
		// Header row 1 is marked as a password; switch_req_body lets raw body text be set. The
		// first send uses the default method, POST by the asserts, and the second sends GET.
		List<String> out = run("open isc_api_post_test", "set url " + base + "/orders?channel=web", "entry web_req_header 1 req_h_param_name X-Key",
				"entry web_req_header 1 req_h_param_value secret", "entry web_req_header 1 is_head_pwd true", "op switch_req_body",
				"set req_body_text {\"number\": \"SO-1\"}", "op send", "dump", "set method GET", "op send", "dump", "op release");
		assertEquals(2, out.stream().filter(l -> l.equals("success: Success")).count(), out::toString);
		String post = out.stream().filter(l -> l.startsWith("model:")).findFirst().orElseThrow();
		// The echoed JSON fills response body rows with example values, and the echo's cookie
		// shows as a response row.
		assertTrue(post.contains("resp_b_param_name=method, ") && post.contains("resp_b_param_example=POST") && post.contains("resp_h_cookie_key=echo"), post);
		String get = out.stream().filter(l -> l.startsWith("model:")).reduce((a, b) -> b).orElseThrow();
		// The GET has body_type none and no Content-type header.
		assertTrue(get.contains("body_type=none") && get.contains("resp_b_param_example=GET") && !get.contains("Content-type"), get);
		// Release opens a new WebAPI carrying the bench's request as JSON, the URL split into
		// prefix, path and query map, with the secret header value kept.
		assertTrue(out.contains("open isc_apic_webapi MainNewTabPage {apiModelString={\"formItemList\":[],\"headers\":{\"X-Key\":\"secret\"},\"httpMethod\":\"GET\","
				+ "\"urlItem\":{\"path\":\"/orders\",\"queryParamMap\":{\"channel\":\"web\"},\"urlPrefix\":\"" + base + "\"}}}"), out::toString);
		List<DynamicObject> logs = Host.store().load("isc_api_post_log");
		assertEquals("POST 200, GET 200", logs.get(0).getString("method") + " " + logs.get(0).getInt("status") + ", " + logs.get(1).getString("method") + " " + logs.get(1).getInt("status"));
		// In the first log's stored model the password header keeps its name but has no value.
		Map<?, ?> keyRow = (Map<?, ?>) ((List<?>) JSON.parseObject(logs.get(0).getString("api_model_tag")).get("web_req_header")).get(1);
		assertTrue(keyRow.containsKey("req_h_param_name") && !keyRow.containsKey("req_h_param_value"), keyRow::toString);
		// Same session: close the bench, open the logs and click the first log's url to reload its
		// request into the bench.
		out = Runner.run("close", "op log", "link url " + logs.get(0).getPkValue(), "dump");
		String restored = out.get(out.size() - 1);
		assertTrue(restored.contains("req_body_text={\"number\": \"SO-1\"}") && restored.contains("method=POST") && restored.contains("req_h_param_name=X-Key"), restored);
	}

	@Test
	void testBenchReadsEachResponseByItsOwnContentTypeAndAFailedSendShowsNoSuccess() throws Exception {
		// A second local server answers every path with an XML body, so two responses of different
		// content types follow each other.
		HttpServer xml = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		xml.createContext("/", x -> {
			byte[] body = "<order><number>SO-9</number></order>".getBytes(StandardCharsets.UTF_8);
			x.getResponseHeaders().add("Content-Type", "application/xml");
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		xml.start();
		String xmlUrl = "http://127.0.0.1:" + xml.getAddress().getPort() + "/orders";
		List<String> out = run("open isc_api_post_test", "set url " + base + "/orders", "set method GET", "op send", "set url " + xmlUrl, "op send", "dump");
		xml.stop(0);
		String model = out.get(out.size() - 1);
		// Response rows come from the XML reply only; the method row of the earlier JSON reply is
		// gone.
		assertTrue(model.contains("resp_b_param_name=number") && model.contains("resp_b_param_example=SO-9") && !model.contains("resp_b_param_name=method"), model);
		// The XML server is stopped by now, so this send fails.
		out = Runner.run("op send", "dump");
		assertFalse(out.subList(out.lastIndexOf("> op send"), out.size()).contains("success: Success"), out::toString);
		assertTrue(out.get(out.size() - 1).contains("resp_body_json=java.lang.RuntimeException: "), out::toString);
	}

	@Test
	void bodyTypeNoneSendsNoBodyWhateverTheMethod() {
		List<String> out = run("open isc_api_post_test", "set url " + base + "/orders/7", "set method DELETE", "set body_type none", "op send", "dump");
		String model = out.get(out.size() - 1);
		// The echo reports an empty body, and the generated curl line ends at the URL.
		assertTrue(model.contains("\"method\":\"DELETE\"") && model.contains("\"body\":\"\"") && model.contains("curl=curl -X DELETE '" + base + "/orders/7',"), model);
	}

	@Test
	void variablePickerListsTheConnectionsVariablesAndReturnsOne() {
		// 3302 is edited and the picker's row 2 is double-clicked into the URL path, then saved;
		// then 3301 opens with a response body, and the picker opened from a URL parameter value
		// lists session variables from it.
		List<String> out = run("list isc_apic_webapi", "link number 3302", "op modify", "set url_path /t/", "click select_params", "dump",
				"cell var_list var_name 2 double", "op save", "close", "open isc_apic_webapi pk=3301 webRespBodyStr={\"token\":\"x\",\"user\":{\"id\":\"7\"},\"n\":1}",
				"cell web_url_params url_param_value 0 double", "dump", "cell var_list var_name 0 double");
		String vars = out.stream().filter(l -> l.startsWith("model:")).findFirst().orElseThrow();
		// Without a response body, $session is one row, followed by the connection's variables.
		assertEquals(List.of("$session", "$connection", "$connection.tenant", "$connection.token"), varNames(vars));
		assertEquals("/t/#{$connection.tenant}", webApi("crm_push").getString("url_path"));
		String session = out.stream().filter(l -> l.startsWith("model:")).reduce((a, b) -> b).orElseThrow();
		// String values of the response become $session paths, nested ones dotted; the number n is
		// not offered.
		assertEquals(List.of("$session.token", "$session.user.id", "$connection", "$connection.tenant", "$connection.token"), varNames(session));
		assertTrue(session.contains("var_desc=******"), session);
		// Double-clicking row 0 returns that row, with its index under $row, to the caller.
		assertTrue(out.contains("return: {var_desc=******, var_type=string, $row=0, var_name=$session.token}"), out::toString);
	}
}
