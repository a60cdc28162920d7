/*
 * Checks the script editor form opened for plugin isc_mq_subscriber_reader. A script is compiled
 * before it is returned. A reader script needs a remark and must end with a return. Clearing asks
 * first and then returns a null script and remark.
 */
package kd.isc.iscb.formplugin.tools;

import static kd.isc.iscb.formplugin.Runs.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The script editor (dc/ScriptEditorPlugin) on form isc_script_editor. */
class ScriptEditorTest {
	private static final String OPEN = "open isc_script_editor plugin_name=isc_mq_subscriber_reader";

	@Test
	void returnsAValidScriptAndRefusesAnInvalidOne() {
		List<String> out = run(OPEN, "set remark 订阅预处理", "type script var m = {a: 1};\\nreturn m.a +;", "op return_script",
				"type script var m = {a: 1};\\nreturn m;", "op return_script");
		assertTrue(out.contains("message: 输入的内容不合法，错误原因：syntax error (line 2) | kd.isc.iscb.util.script.ScriptException: syntax error (line 2)"), out::toString);
		assertTrue(out.contains("return: {plugin_name=isc_mq_subscriber_reader, script=var m = {a: 1};\nreturn m;, remark=订阅预处理}"), out::toString);
		assertTrue(out.contains("close isc_script_editor"), out::toString);
	}

	@Test
	void readerScriptsNeedARemarkAndAReturnAndClearingAsksFirst() {
		// The first return lacks a remark, the second lacks a return statement, and a confirmed
		// clear then closes with nulls.
		List<String> out = run(OPEN, "type script var m = 1;", "op return_script", "set remark r", "op return_script", "op clear_script", "confirm yes");
		assertTrue(out.contains("tip: 请填写“备注”。"), out::toString);
		assertTrue(out.stream().anyMatch(l -> l.startsWith("tip: 注意：脚本必须以 “return result_var; ”")), out::toString);
		assertTrue(out.contains("confirm: 是否要清空脚本并返回？"), out::toString);
		assertTrue(out.contains("return: {plugin_name=isc_mq_subscriber_reader, script=null, remark=null}"), out::toString);
		// Opened without plugin_name, the same script passes with no tips, so both rules apply
		// only to the reader plugin.
		assertFalse(run("open isc_script_editor", "set remark r", "type script var m = 1;", "op return_script").stream().anyMatch(l -> l.startsWith("tip:")));
	}
}
