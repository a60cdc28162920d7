/*
 * Drives the smart-robot forms seeded from robots-seed.json. A cloud server is started once for
 * the class on a free port, and its address is published through the isc.cloud.url property. run
 * joins its actions and splits them on newlines, so a constant such as ENABLE can carry several
 * actions in one string. robot finds a stored robot by number, and shown reads a field of the top
 * form's model. Tests check the stored gai_prompt and isc_smart_robot rows, the output lines, and
 * the script editor's message and report fields.
 */
package kd.isc.iscb.formplugin.robort;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.isc.iscb.formplugin.Runs;
import replacement.cloud.CloudServer;

/** Smart robots (seed examples/robots-seed.json; cloud robots from examples/cloud-data.json; the AI prompt service stand-in). */
class SmartRobotTest {
	/**
	 * Enables robots 19101 and 19102 from the list; run splits the three actions apart.
	 */
	private static final String ENABLE = "list isc_smart_robot\nselect 19101 19102\nop enable";
	/**
	 * Opens the script editor for a data-copy mapping between schemas 19201 and 19203. The replies
	 * checked below carry the number ISCB_DataCopyTransScriptEX.
	 */
	private static final String EDITOR = "open isc_script_editor env=data_copy_mapping_script appid=iscb source_schema=19201 target_schema=19203";
	private static CloudServer cloud;

	@BeforeAll
	static void startCloud() throws IOException {
		cloud = CloudServer.start(0, JSON.parseObject(Files.readString(Path.of("../examples/cloud-data.json"))));
		System.setProperty("isc.cloud.url", "http://127.0.0.1:" + cloud.getPort());
	}

	@AfterAll
	static void stopCloud() {
		cloud.stop();
		System.clearProperty("isc.cloud.url");
		// Also cleared here, besides the finally in the error test.
		System.clearProperty("ai.gai.error");
	}

	private static List<String> run(String... actions) {
		// Joining and then splitting turns each multi-line constant into separate actions.
		return Runs.runWith("../examples/robots-seed.json", String.join("\n", actions).split("\n"));
	}

	private static DynamicObject robot(String number) {
		// Returns null when no robot has that number, so a later getString fails with a
		// NullPointerException.
		return Host.store().load("isc_smart_robot").stream().filter(r -> number.equals(r.getString("number"))).findFirst().orElse(null);
	}

	private static Object shown(String field) {
		return Host.top().getModel().getValue(field);
	}

	@Test
	void enablingWritesThePromptsDisablingDeletesOneAndTheModelIsTheCheckedInstancesService() {
		// Enabling writes a prompt for each robot, and disabling 19102 deletes its prompt, leaving
		// only 19101's. set_server lists instances filtered to enabled ones in status C, and
		// returning 19011 sets qwen-max on both robots.
		List<String> out = run(ENABLE, "select 19102", "op disable", "select 19101 19102", "op set_server", "select 19011", "op returndata");
		List<DynamicObject> prompts = Host.store().load("gai_prompt");
		assertEquals(1, prompts.size());
		DynamicObject p = prompts.get(0);
		// One string checks id, number, enable, status, blgids and remembercount together: 19101,
		// 1, C, 606 and 3.
		assertEquals("19101 ISCB_DataCopyTransScriptEX 1 C 606 3", p.getPkValue() + " " + p.getString("number") + " " + p.getString("enable") + " " + p.getString("status") + " " + p.getString("blgids") + " " + p.getInt("remembercount"));
		assertEquals(3, p.getDynamicObjectCollection("var_configs").size());
		assertEquals("prompt_output", p.getDynamicObjectCollection("out_var_configs").get(0).getString("out_var"));
		assertTrue(out.contains("filter: enable = '1' and status = 'C'") && out.contains("success: 服务实例设置成功。"), out::toString);
		assertEquals("qwen-max", robot("ISCB_DataCopyTransScriptEX").getString("language_model"));
		assertEquals("qwen-max", robot("ISCB_FlowHelper").getString("language_model"));
	}

	@Test
	void aCloudRobotIsImportedAsNewThenUpdatedAndAnEnabledOneRefreshesItsPrompt() {
		// Cloud row 1 is imported twice and row 0 once, and each import reports success.
		List<String> out = run(ENABLE, "op update_cloud", "select entryentity 1", "op ok", "op update_cloud", "select entryentity 1", "op ok",
				"op update_cloud", "select entryentity 0", "op ok");
		// Two seeded robots plus one import make three, so the repeat import of row 1 updated the
		// robot instead of adding one.
		assertEquals(3, Host.store().load("isc_smart_robot").size());
		DynamicObject imported = robot("ISCB_SqlAssistant");
		assertEquals("0 BALANCE 2", imported.getString("enable") + " " + imported.getString("model_style") + " " + imported.getInt("remembercount"));
		assertEquals("表结构", imported.getDynamicObjectCollection("var_configs").get(1).getString("var_name"));
		DynamicObject prompt = Host.store().loadSingle("gai_prompt", 19101);
		// The refreshed prompt of the enabled 19101 takes the style PRECISE and has 3 variables.
		assertEquals("PRECISE 3", prompt.getString("model_style") + " " + prompt.getDynamicObjectCollection("var_configs").size());
		assertEquals(3, out.stream().filter("success: 云更新成功。"::equals).count(), out::toString);
	}

	@Test
	void aCloudImportNeedsExactlyOneRow() {
		// op ok with no row, and again with two rows, each give the select tip. The cloud list
		// stays the top form and nothing is imported.
		List<String> out = run("list isc_smart_robot", "op update_cloud", "op ok", "select entryentity 0 1", "op ok");
		assertEquals(2, out.stream().filter("tip: 请选择要执行的数据。"::equals).count(), out::toString);
		assertEquals("isc_smart_cloudrobot_list", Host.top().getFormShowParameter().getFormId());
		assertEquals(2, Host.store().load("isc_smart_robot").size());
	}

	@Test
	void aChatOfTwoTurnsKeepsItsHistoryWithTheSchemaDescriptions() {
		// Sends two chat turns, and the chat field is emptied after each send.
		run(ENABLE, EDITOR, "click gen_code", "set chat 把单号写到编号", "op ok", "set chat 金额等于数量乘单价", "op ok");
		String message = (String) shown("message");
		assertTrue(message.startsWith("P：把单号写到编号\nAI：[ISCB_DataCopyTransScriptEX · "), message);
		// The second reply names turn 2 and the previous question, so the service keeps the
		// session's history.
		assertTrue(message.contains("\n\nP：金额等于数量乘单价\nAI：[ISCB_DataCopyTransScriptEX ·  · 第2轮，上文：把单号写到编号] 金额等于数量乘单价"), message);
		assertTrue(message.contains("源：{\"billno\":\"单号(STRING)\",\"customer\":\"客户(BASEDATA, bd_customer)\",\"items\":{\"qty\":\"明细.数量(DECIMAL)\",\"price\":\"明细.单价(DECIMAL)\"}}"), message);
		assertNull(shown("chat"));
	}

	@Test
	void anEmptyQuestionIsNotSentAndClearEmptiesTheTranscript() {
		// op ok with an empty chat gives the describe-your-need tip and sends nothing.
		List<String> out = run(ENABLE, EDITOR, "click gen_code", "op ok", "set chat 你好", "op ok", "op clear", "set chat 再来", "op ok");
		assertTrue(out.contains("tip: 请描述您的需求"), out::toString);
		// the session goes on: the cleared transcript starts anew, the service still has the first turn
		assertTrue(((String) shown("message")).startsWith("P：再来\nAI：[ISCB_DataCopyTransScriptEX ·  · 第2轮，上文：你好]"), (String) shown("message"));
	}

	@Test
	void aScriptCheckRunsOnOpenAndOnResendAndOkReturnsTheScript() {
		// Types a script and parses it, then sets a new script and resends it for a second check.
		// op ok then sends the script back to the editor as set_script_data.
		List<String> out = run(ENABLE, EDITOR, "type editor.script tar.number = src.billno;", "click parse", "dump", "set script tar.amount = src.qty;", "op resend", "dump", "op ok");
		// Both reports match the turn-1 prefix, so the resend is not counted as a second turn.
		List<String> reports = out.stream().filter(l -> l.startsWith("model: {id=0, report=[ISCB_DataCopyTransScriptEX ·  · 第1轮] ")).toList();
		assertTrue(reports.get(0).contains("] tar.number = src.billno;\n你是一个DSL检查工具") && reports.get(1).contains("] tar.amount = src.qty;\n"), out::toString);
		assertTrue(out.stream().anyMatch(l -> l.startsWith("data editor: {\"cmd\":\"set_script_data\"") && l.endsWith("\"script\":\"tar.amount = src.qty;\"}")), out::toString);
	}

	@Test
	void anAiErrorReplyIsShownAsItsMessage() {
		// While this is set, both the check and the chat show this error text as their reply.
		System.setProperty("ai.gai.error", "大模型服务繁忙");
		try {
			run(ENABLE, EDITOR, "type editor.script a;", "click parse");
			assertEquals("大模型服务繁忙", shown("report"));
			run(ENABLE, EDITOR, "click gen_code", "set chat 你好", "op ok");
			assertEquals("P：你好\nAI：大模型服务繁忙\n", shown("message"));
		} finally {
			System.clearProperty("ai.gai.error");
		}
	}
}
