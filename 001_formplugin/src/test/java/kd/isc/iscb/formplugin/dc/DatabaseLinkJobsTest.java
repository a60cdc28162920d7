/*
 * Drives the database link forms through the runner on the links seed and checks saving,
 * redirecting to each type's form, connection tests, custom parameter pages and the ERP links.
 * run() loads the seed and then replays the actions. savedPk() reads back the pk of the last save,
 * so later actions in the same session can reopen that record. The ERP test starts three local
 * stub servers plus an HTTP endpoint that the eas link calls back through domain.url, and it stops
 * all of them in finally. Connection tests reach real local MySQL and PostgreSQL servers on
 * 127.0.0.1.
 */
package kd.isc.iscb.formplugin.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import kd.bos.host.Runner;
import kd.isc.iscb.formplugin.Runs;
import replacement.erp.ErpServer;

/** The jobs of the connection link forms, through the runner (seed: examples/links-seed.json). */
class DatabaseLinkJobsTest {
	/**
	 * Actions that create and save a mysql link numbered MY-LOCAL for the local root user. Tests
	 * extend them with concat().
	 */
	static final String[] MARIADB = { "list isc_database_link", "op new", "set database_type mysql", "set dum_link 1001", "set number MY-LOCAL",
			"set name 本机", "set server_ip 127.0.0.1", "set user root", "set sql_database test", "op save" };

	/**
	 * Each call loads the seed and then runs the actions, returning every output line in order.
	 * DatabaseLinkRulesTest imports it statically.
	 */
	static List<String> run(String... actions) {
		return Runs.runWith("../examples/links-seed.json", actions);
	}

	/**
	 * Copies into an ArrayList because List.of returns an immutable list that addAll would reject.
	 */
	static List<String> concat(String[] first, String... more) {
		List<String> all = new ArrayList<>(List.of(first));
		all.addAll(List.of(more));
		return all;
	}

	/** The pk the last save gave. */
	static String savedPk(List<String> out) {
		// reduce((a, b) -> b) keeps the last matching line, so with several saves the last pk
		// wins. orElseThrow fails the test if nothing was saved.
		String line = out.stream().filter(l -> l.startsWith("op save: ok [")).reduce((a, b) -> b).orElseThrow();
		// Takes the text after '[' up to the first comma or ']', so "op save: ok [123]" gives
		// "123" and "[7, 8]" gives "7".
		return line.substring(line.indexOf('[') + 1).split("[,\\]]")[0];
	}

	static boolean has(List<String> out, String prefix) {
		return out.stream().anyMatch(l -> l.startsWith(prefix));
	}

	@Test
	void savedLinkReopensAsItsTypesFormAndGetsItsDataSource() {
		// The generic form is opened with autoCreateDataSource=true. After the save it reopens the
		// record in the PostgreSQL_New type's own form, in the current form, under the new pk.
		List<String> out = run("open isc_database_link autoCreateDataSource=true", "set database_type PostgreSQL_New", "set dum_link 1005", "set number PG-1",
				"set server_ip 127.0.0.1", "set user postgres", "set newpwd x", "set sql_database test", "op save", "show isc_data_source");
		String pk1 = savedPk(out);
		assertTrue(out.contains("open isc_database_link_pgnew pk=" + pk1 + " InCurrentForm {}"), out::toString);
		// The auto-created data source points back at the link through dblink=pk.
		assertTrue(out.contains("status: VIEW") && out.stream().anyMatch(l -> l.contains("number=PG-1") && l.contains("dblink=" + pk1)), out::toString);
		// This time the type's form is opened directly. The explicit create_data_source finds the
		// data source the save made, so it asks for confirmation before opening a new one.
		out = run("open isc_database_link_pgnew number=PostgreSQL_New dum_link=1005 autoCreateDataSource=true", "set number PG-2", "set name 本机",
				"set server_ip 127.0.0.1", "set user postgres", "set newpwd x", "set sql_database test", "op save", "show isc_data_source",
				"op create_data_source", "confirm yes");
		String pk = savedPk(out);
		assertTrue(out.stream().anyMatch(l -> l.contains("number=PG-2") && l.contains("dblink=" + pk) && l.contains("connection_type=PostgreSQL_New")), out::toString);
		assertTrue(out.contains("confirm: 当前连接已经存在数据源，是否继续创建?"), out::toString);
		assertTrue(has(out, "open isc_data_source MainNewTabPage {connection_type=PostgreSQL_New, dblink=" + pk), out::toString);
	}

	@Test
	void testConnectsToTheLocalDatabasesOnlyWhenSavedAndShowsFailures() {
		// Order of the checks: a test after the first save succeeds. After modify and a wrong
		// password, the test is refused until the link is saved. After that save the test reports
		// MySQL's access-denied error.
		List<String> out = run(concat(MARIADB, "op test", "op modify", "set newpwd wrong", "op test", "op save", "op test").toArray(new String[0]));
		assertTrue(out.contains("success: Connection test succeeded: MY-LOCAL"), out::toString);
		assertTrue(out.contains("tip: 请先保存数据!"), out::toString);
		assertTrue(out.stream().anyMatch(l -> l.startsWith("message: Connection test failed:") && l.contains("Access denied for user 'root'")), out::toString);
		// Port 1 makes the second PostgreSQL test fail with a refused connection, while the
		// default port succeeded.
		out = run("open isc_database_link_pgnew number=PostgreSQL_New dum_link=1005", "set number PG-1", "set server_ip 127.0.0.1", "set user postgres",
				"set newpwd x", "set sql_database test", "op save", "op test", "set server_port 1", "op save", "op test");
		assertTrue(out.contains("success: Connection test succeeded: PG-1"), out::toString);
		assertTrue(out.stream().anyMatch(l -> l.startsWith("message: Connection test failed:") && l.contains("Connection refused")), out::toString);
	}

	@Test
	void customPageFieldsComeFromTheTypeAndRoundTripAsJson() {
		// The common form builds its parameter pane from the demo_api type: a token field and a
		// timeout field, listed in the "custom controls" line.
		List<String> out = run("open isc_database_link_common number=demo_api dum_link=2001", "set number API-2", "set config_token abc", "op save", "close");
		assertTrue(out.contains("custom controls: [{\"id\":\"params_pane\",\"items\":[{\"id\":\"config_token\",\"caption\":\"令牌\"},{\"id\":\"config_timeout\",\"caption\":\"超时秒数\"}]}]"), out::toString);
		// Runner.run continues the session, so the pk saved above can be reopened. The generic
		// form, given type demo_api, must hand the new link to the common form.
		out = Runner.run("open isc_database_link_common pk=" + savedPk(out), "dump", "close", "open isc_database_link", "set database_type demo_api",
				"set dum_link 2001", "set number API-3", "op save");
		String model = out.stream().filter(l -> l.startsWith("model: ")).findFirst().orElseThrow();
		// The custom fields are stored together as JSON in attr_e1. Timeout was never set, so 30
		// is the type's default.
		assertTrue(model.contains("attr_e1={\"token\":\"abc\",\"timeout\":\"30\"}") && model.contains("config_timeout=30, config_token=abc"), model);
		assertTrue(out.contains("open isc_database_link_common pk=" + savedPk(out) + " InCurrentForm {}"), out::toString);
	}

	@Test
	void erpLinksPickDataCentresFromTheirServersAndConnect() throws Exception {
		// Port 0 lets each stub server bind any free port. Each one serves its section of
		// erp-data.json.
		JSONObject data = JSON.parseObject(Files.readString(Path.of("../examples/erp-data.json")));
		ErpServer eas = ErpServer.start("eas", 0, data.getJSONObject("eas"));
		ErpServer k3 = ErpServer.start("k3cloud", 0, data.getJSONObject("k3cloud"));
		ErpServer ierp = ErpServer.start("ierp", 0, data.getJSONObject("ierp"));
		// this environment, which the eas server calls back
		HttpServer env = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		List<String> keys = new ArrayList<>();
		env.createContext("/", ex -> {
			keys.add(ex.getRequestHeaders().getFirst("X-Access-Key"));
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		env.start();
		// The eas link calls back to this URL, so the callback reaches env above. It is cleared in
		// finally.
		System.setProperty("domain.url", "http://127.0.0.1:" + env.getAddress().getPort() + "/ierp");
		try {
			// Picks dc02 from the data centre list the stub returns, saves with proxy user 501,
			// tests, reads the sp build info, then runs the callback test and shows the access
			// key.
			List<String> out = run("open isc_database_link_eas number=eas dum_link=1010", "set server_ip 127.0.0.1", "set server_port " + eas.getPort(),
					"click data_center", "close {\"datacenter\": \"dc02\"}", "set number EAS-1", "set newpwd kd456", "set ierp_proxy_user 501", "op save", "op test",
					"op get_sp_time", "close", "op callback_test", "op view_access_key");
			assertTrue(out.contains("open isc_datacenter_list Modal \"数据中心列表\" {dc_list=[dc01, dc02]}"), out::toString);
			assertTrue(out.contains("success: Connection test succeeded: EAS-1"), out::toString);
			assertTrue(out.contains("open isc_text_content_dialog Modal \"sp包构建信息\" {content=isc-sp 2026.1 build 118 (2026-01-05)}"), out::toString);
			// The last output line is the access key dialog, and the regex keeps only its content
			// value.
			String key = out.get(out.size() - 1).replaceAll(".*\\{content=(.*)}", "$1");
			// The key is Base64 of a JSON object holding the link number and the proxy user's
			// name.
			JSONObject access = JSON.parseObject(new String(Base64.getDecoder().decode(key), StandardCharsets.UTF_8));
			assertEquals("EAS-1", access.getString("number"));
			assertEquals("isc_proxy", access.getString("user"));
			// Exactly one callback request arrived, and it carried the same key the dialog shows.
			assertEquals(List.of(key), keys);
			assertTrue(out.contains("success: Callback test: the server reached http://127.0.0.1:" + env.getAddress().getPort() + "/ierp (HTTP 200)."), out::toString);
			out = run("open isc_database_link_k3cloud number=k3cloud dum_link=1011", "set server_ip 127.0.0.1", "set server_port " + k3.getPort(),
					"set web_app k3cloud", "click data_center", "close {\"datacenter\": \"6512a1\"}", "set number K3-1", "set user demo", "set newpwd 888888",
					"op save", "op test", "close", "open isc_database_link_ierp number=ierp dum_link=1012", "set server_ip 127.0.0.1",
					"set server_port " + ierp.getPort(), "set account acct01", "set tenant t01", "set appid isc_app", "set appsecret_new s3cret", "set user admin",
					"set newpwd pwd123", "set ierp_proxy_user 501", "set number IERP-1", "op save", "op test");
			assertTrue(out.contains("open isc_datacenter_list Modal \"数据中心列表\" {dc_list=[6512a1, 6512b7]}"), out::toString);
			assertTrue(out.contains("success: Connection test succeeded: K3-1") && out.contains("success: Connection test succeeded: IERP-1"), out::toString);
		} finally {
			System.clearProperty("domain.url");
			env.stop(0);
			eas.stop();
			k3.stop();
			ierp.stop();
		}
	}

	@Test
	void openingSetsTheFormUpByTypeAndPermitAndWarnsOfTheLicence() {
		// pk 3002 and 3003 are seeded links. The eas form is then opened fresh to see whether the
		// licence warning comes again.
		List<String> out = run("open isc_database_link pk=3002", "dump", "op test", "close", "open isc_database_link pk=3003", "close",
				"open isc_database_link_eas number=eas dum_link=1010");
		assertTrue(out.contains("message: 检查到许可失效，请及时续期或者购买许可。"), out::toString);
		// The dump shows the stored password in newpwd and no password field in the model.
		assertTrue(out.stream().anyMatch(l -> l.startsWith("model: {id=3002") && l.contains("newpwd=old-secret") && !l.contains("password=")), out::toString);
		assertTrue(out.contains("tip: 请先保存数据!"), out::toString);
		// Exactly one of the openings hides the save and modify buttons.
		assertEquals(1, out.stream().filter("visible false: bar_save,bar_modify"::equals).count(), out::toString);
		assertTrue(out.contains("visible true: callback_test") && out.contains("visible true: btn_get_datacenter_list"), out::toString);
		// Only lines from the eas opening onward are searched, so the warning must come from an
		// earlier opening and not from this one.
		assertFalse(out.subList(out.indexOf("> open isc_database_link_eas number=eas dum_link=1010"), out.size()).contains("message: 检查到许可失效，请及时续期或者购买许可。"), out::toString);
	}
}
