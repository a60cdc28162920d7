/*
 * Exercises the script engine directly, with no forms. Results come back as Java maps, lists and
 * numbers, and errors name their line. A timeout stops a busy loop. A breakpoint holds the
 * debugging user's run until it is resumed. The platform encode and decode functions and the XML
 * helpers can be called from scripts.
 */
package kd.isc.iscb.formplugin.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

import kd.isc.iscb.platform.core.IscScript;
import kd.isc.iscb.platform.core.debug.ScriptDebugCache;
import kd.isc.iscb.platform.core.dc.e.v.a.DecodeFunction;
import kd.isc.iscb.platform.core.dc.e.v.a.EncodeFunction;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.ScriptException;

/** The rules the script tool rests on: values, errors, timeouts, breakpoints, platform functions. */
class ScriptEngineRulesTest {
	@Test
	void resultsAreJavaValuesAndErrorsNameTheLine() {
		// The sum of 1 to 100 is 5050. 1 + 2 comes back as the integer 3, while 2.5 stays a
		// double.
		assertEquals(Map.of("a", List.of(3, 2.5, "x"), "n", 5050), Script.compile("var t = 0;\nfor (var i = 1; i <= 100; i++) t += i;\nreturn {a: [1 + 2, 2.5, 'x'], n: t};").eval());
		assertEquals("syntax error (line 3)", assertThrows(ScriptException.class, () -> Script.compile("var a = 1;\n\nreturn a +;")).getMessage());
		assertTrue(assertThrows(ScriptException.class, () -> Script.compile("var a = null;\nreturn a.b;").eval()).getMessage().endsWith("(line 2)"));
		// A simple script is an expression over the map's variables: x=5 gives 7.
		assertEquals(7, Script.compileSimpleScript("x + 2").eval(Map.of("x", 5)));
	}

	@Test
	void aTimeoutStopsEvenALoopThatCatchesErrors() {
		// The catch inside the loop still cannot swallow the timeout. It fires at 300 ms, and the
		// test allows up to 3 s.
		Script s = Script.compile("while (true) { try { var x = 1; } catch (e) { } }");
		s.setTimeout(300);
		long start = System.currentTimeMillis();
		assertTrue(assertThrows(ScriptException.class, s::eval).getMessage().startsWith("脚本执行超时（300毫秒）"));
		assertTrue(System.currentTimeMillis() - start < 3000);
	}

	@Test
	void theDebuggingUserStopsAtABreakpointUntilResumed() throws Exception {
		Script s = IscScript.compile("var a = 1;\n\nvar b = a + 1;\nreturn b;", Map.of());
		assertFalse(s.getProgram().attachBreakpoint(2));
		assertTrue(s.getProgram().attachBreakpoint(3));
		ScriptDebugCache.setDebugUserId("1");
		try {
			// The script runs on another thread because eval blocks at the breakpoint. The loop
			// polls for the stop up to 100 times at 20 ms, about 2 s.
			CompletableFuture<Object> run = CompletableFuture.supplyAsync(() -> s.eval(Map.of()));
			for (int i = 0; i < 100 && ScriptDebugCache.getStop() == null; i++) {
				Thread.sleep(20);
			}
			assertEquals(3, ScriptDebugCache.getStop().get("line"));
			assertEquals(1, ((Map<?, ?>) ScriptDebugCache.getStop().get("variables")).get("a"));
			assertFalse(run.isDone());
			ScriptDebugCache.resume();
			assertEquals(2, run.get());
		} finally {
			// Clearing the debug user lets the last eval run straight through to 2.
			ScriptDebugCache.setDebugUserId(null);
		}
		assertEquals(2, s.eval(Map.of()));
	}

	@Test
	void platformFunctionsWorkFromScripts() {
		Map<String, Object> ctx = Map.of("encode", new EncodeFunction(), "decode", new DecodeFunction());
		Object r = IscScript.compile("var b = encode('集成', 'base64');\nvar o = String.parseXml(\"<o><n>1</n><l k='a'>x</l><l>y</l></o>\");\n"
				+ "return [b, decode(b), encode('a b', 'url'), o.n, o.l.length, o.l[0]['@k'], String.PrettyXml('<a><b>1</b></a>')];", ctx).eval(ctx);
		// Spaces become + in url encoding. The XML text values come back as strings, the repeated
		// l elements form a list of 2, @k reads an attribute, and pretty printing indents by two
		// spaces.
		assertEquals(List.of("6ZuG5oiQ", "集成", "a+b", "1", 2, "a", "<a>\n  <b>1</b>\n</a>"), r);
	}
}
