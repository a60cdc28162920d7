package kd.isc.iscb.util.script;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.function.Supplier;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.debug.DebugFrame;
import org.mozilla.javascript.debug.DebuggableScript;
import org.mozilla.javascript.debug.Debugger;

/**
 * 编译后的脚本程序：可执行的行、断点与超时。执行到有断点的行时交给断点处理器（调试器）。
 */
public class Program implements Debugger {
	/** Told when a run reaches a line with a breakpoint; it may hold the run until the debugger resumes it. */
	public interface BreakpointHandler {
		/** variables reads the run's variables as they stand (by name). */
		void stopped(Program program, int line, Supplier<Map<String, Object>> variables);
	}

	private static volatile BreakpointHandler handler;
	private final ScriptReader reader;
	private final Set<Integer> lines = new TreeSet<>();
	private final Set<Integer> breakpoints = new ConcurrentSkipListSet<>();
	private volatile long deadline;
	private long timeout;

	Program(String source) {
		reader = new ScriptReader(source);
	}

	public static void setBreakpointHandler(BreakpointHandler h) {
		handler = h;
	}

	public ScriptReader getScriptReader() {
		return reader;
	}

	/** Sets a breakpoint at the line; false when no statement starts there. */
	public boolean attachBreakpoint(int line) {
		return lines.contains(line) && breakpoints.add(line);
	}

	public Set<Integer> getBreakpoints() {
		return breakpoints;
	}

	void start(long timeout) {
		this.timeout = timeout;
		deadline = timeout > 0 ? System.currentTimeMillis() + timeout : Long.MAX_VALUE;
	}

	void stop() {
		deadline = Long.MAX_VALUE;
	}

	public boolean isTimedOut() {
		return System.currentTimeMillis() > deadline;
	}

	void checkTimeout() {
		if (isTimedOut()) {
			throw new ScriptException("脚本执行超时（" + timeout + "毫秒）", null);
		}
	}

	@Override
	public void handleCompilationDone(Context cx, DebuggableScript script, String source) {
		for (int line : script.getLineNumbers()) {
			lines.add(line);
		}
		for (int i = 0; i < script.getFunctionCount(); i++) {
			handleCompilationDone(cx, script.getFunction(i), source);
		}
	}

	@Override
	public DebugFrame getFrame(Context cx, DebuggableScript script) {
		// the script's body runs as a function; the top level only makes that function
		return !script.isFunction() ? null : new DebugFrame() {
			private Scriptable activation;

			@Override
			public void onEnter(Context cx, Scriptable activation, Scriptable thisObj, Object[] args) {
				this.activation = activation;
			}

			@Override
			public void onLineChange(Context cx, int line) {
				checkTimeout();
				BreakpointHandler h = handler;
				if (h != null && breakpoints.contains(line)) {
					// the variables are read only when the handler asks for them (the run stops there)
					h.stopped(Program.this, line, () -> {
						Map<String, Object> vars = new LinkedHashMap<>();
						for (Object id : activation.getIds()) {
							if (!"arguments".equals(id)) {
								vars.put(id.toString(), Script.toJava(activation.get(id.toString(), activation)));
							}
						}
						return vars;
					});
					checkTimeout();
				}
			}
		};
	}
}
