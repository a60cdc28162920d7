/*
 * Drives the script tool form through the runner, which stands in for the browser editor. Typed
 * editor.* fields reach the form as editor input, and replies come back as "data editor" lines
 * carrying a JSON cmd. A test password is set as a system property for the whole class. With it, a
 * link can be picked and queried. Without it, execute_update, java, Packages and connection
 * lookups are unavailable to scripts. Every run loads the base seed and then the scripts seed.
 */
package kd.isc.iscb.formplugin.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.isc.iscb.formplugin.Runs;

/** The script tool isc_script_tool (tools/NewScriptExecuteFormPlugin), its editor played by the runner. */
class ScriptToolTest {
	/**
	 * This value is what tests type into editor.pwd, so it must match the property set below.
	 */
	private static final String PWD = "isc-test";

	@BeforeAll
	static void password() {
		// Set before all tests. The wrong-password test clears it and restores it by calling this
		// method again.
		System.setProperty("ISC_TEST_PASSWORD", PWD);
	}

	@AfterAll
	static void noPassword() {
		System.clearProperty("ISC_TEST_PASSWORD");
	}

	private static List<String> run(String... actions) {
		// With no actions, this only resets the base data, so the scripts seed and the actions
		// then work on one store.
		Runs.run();
		try {
			Host.seed(JSON.parseObject(Files.readString(Path.of("../examples/scripts-seed.json"))));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return Runner.run(actions);
	}

	/**
	 * Returns the nth result sent to the editor, in the order the scripts ran. It throws if fewer
	 * came back.
	 */
	private static String result(List<String> out, int n) {
		return out.stream().filter(l -> l.startsWith("data editor: {\"cmd\":\"return_editor_result\"")).toList().get(n);
	}

	@Test
	void scriptsRunAndTheirResultOrErrorGoesToTheEditor() throws Exception {
		// Four scripts run: a sum, a syntax error, an endless loop and a downloaded result. The
		// sum of 1 to 10 is 55, pretty-printed with tabs and escaped twice in the output line. The
		// loop stops at the tool's 3000 ms timeout.
		List<String> out = run("open isc_script_tool", "type editor.script var t = 0;\\nfor (var i = 1; i <= 10; i++) t += i;\\nreturn {sum: t};", "op execute_for_new",
				"type editor.script var a = 1;\\nreturn a +;", "op execute_for_new", "type editor.script while (true) {}", "op execute_for_new",
				"type editor.script return '结果' + 1;", "op execute_and_download");
		assertTrue(result(out, 0).contains("\"originalRes\":\"{\\n\\t\\\"sum\\\":55\\n}\",\"isSuccess\":true"), out::toString);
		assertTrue(result(out, 1).contains("\"originalRes\":\"kd.isc.iscb.util.script.ScriptException: syntax error (line 2)"), out::toString);
		assertTrue(result(out, 1).contains("\"isSuccess\":false"), out::toString);
		assertTrue(result(out, 2).contains("脚本执行超时（3000毫秒）"), out::toString);
		String url = out.stream().filter(l -> l.startsWith("url: ")).findFirst().orElseThrow().substring(5);
		// The file name in the url is percent-encoded, and the file holds only the result text.
		assertTrue(url.contains("%E8%84%9A%E6%9C%AC%E6%89%A7%E8%A1%8C%E5%B7%A5%E5%85%B7_"), url);
		assertEquals("结果1", Files.readString(Path.of(new URI(url))));
		// Log records appear asynchronously. This polls up to 50 times at 50 ms until four exist.
		for (int i = 0; i < 50 && Host.store().load("isc_sql_exe_log").size() < 4; i++) {
			Thread.sleep(50);
		}
		assertEquals("$this", Host.store().load("isc_sql_exe_log").get(0).getString("data_source"));
	}

	@Test
	void withThePasswordAScriptQueriesMariaDbThroughALink() {
		// With the password accepted, the link picker returns link 6001 as MARIA. The query binds
		// 41 and returns 42 and the database name.
		List<String> out = run("open isc_script_tool", "type editor.pwd " + PWD, "event get_select_link", "select 6001", "op returndata",
				"type editor.script return query_list(MARIA, \"select ? + 1 as n, database() as db\", 41)[0];", "op execute_for_new");
		assertTrue(out.stream().anyMatch(l -> l.startsWith("data editor: {\"cmd\":\"pwd_success\"")), out::toString);
		assertTrue(out.stream().anyMatch(l -> l.contains("\"info\":{\"name\":\"本机 MariaDB\",\"number\":\"MARIA\",\"connection\":\"6001\",\"type\":\"MySQL\"}")), out::toString);
		assertTrue(result(out, 0).contains("\"originalRes\":\"{\\n\\t\\\"n\\\":42,\\n\\t\\\"db\\\":\\\"test\\\"\\n}\",\"isSuccess\":true"), out::toString);
	}

	@Test
	void aWrongPasswordIsRefusedAndNoScriptRuns() {
		List<String> out = run("open isc_script_tool", "type editor.pwd wrong", "type editor.script return 1;", "op execute_for_new");
		// The error and the pwd_error command each appear twice, and no result ever reaches the
		// editor.
		assertEquals(2, out.stream().filter("error: 密码不正确，请重新填写"::equals).count(), out::toString);
		assertEquals(2, out.stream().filter(l -> l.startsWith("data editor: {\"cmd\":\"pwd_error\"")).count(), out::toString);
		assertTrue(out.stream().noneMatch(l -> l.contains("return_editor_result")), out::toString);
		System.clearProperty("ISC_TEST_PASSWORD");
		try {
			// With the property cleared, typing the password brings the not-set tip. The finally
			// block restores the property for later tests.
			assertTrue(run("open isc_script_tool", "type editor.pwd " + PWD).contains("tip: 集成测试密码未设置!"));
		} finally {
			password();
		}
	}

	@Test
	void aDebuggingUsersRunStopsAtItsBreakpointsAndResumeFinishesIt() {
		List<String> out = run("open isc_script_tool", "type editor.script var a = 6;\\nvar b = a * 7;\\nreturn b;", "op debug", "op refresh", "op resume",
				"op resume", "op refresh", "op resume", "close");
		assertTrue(out.contains("message: 脚本停在断点：{line=1, variables={a=null, b=null}}"), out::toString);
		assertTrue(out.contains("message: 脚本停在断点：{line=3, variables={a=6, b=42}}"), out::toString);
		assertTrue(result(out, 0).contains("\"originalRes\":\"42\",\"isSuccess\":true") && out.indexOf(result(out, 0)) < out.indexOf("> close"), out::toString);
	}

	@Test
	void withoutThePasswordLinksAndPlatformFunctionsAreNotBound() {
		List<String> out = run("open isc_script_tool", "type editor.script return typeof execute_update + ',' + encode('a');", "op execute_for_new",
				"type editor.script return java.lang.System.getProperty('ISC_TEST_PASSWORD');", "op execute_for_new",
				"type editor.script return query_list(Packages.kd.isc.iscb.platform.core.connector.ConnectionManager.getConnection(6001), 'select 1');",
				"op execute_for_new", "type editor.script return InstanceInfo().getClass().forName('java.lang.System');", "op execute_for_new",
				"type editor.script return query_list('select 1');", "op execute_for_new", "op debug", "close", "op viewlog");
		// execute_update is undefined, while encode('a') still returns its base64.
		assertTrue(result(out, 0).contains("\"originalRes\":\"undefined,YQ==\""), out::toString);
		// java and Packages are not defined, Java class access through getClass is prohibited, and
		// query_list without a connection fails.
		assertTrue(result(out, 1).contains("\\\"java\\\" is not defined") && result(out, 2).contains("\\\"Packages\\\" is not defined"), out::toString);
		assertTrue(result(out, 3).contains("Access to Java class \\\"java.lang.Class\\\" is prohibited") && result(out, 4).contains("不是数据库连接：null"), out::toString);
		// debug opens the debugger tab and sends debug_running, and viewlog opens a list tab.
		assertTrue(out.contains("open isc_script_debugger MainNewTabPage \"脚本调试器\" {}"), out::toString);
		assertTrue(out.stream().anyMatch(l -> l.startsWith("data editor: {\"cmd\":\"debug_running\"")), out::toString);
		assertTrue(out.contains("open bos_list list MainNewTabPage {}"), out::toString);
	}
}
