package kd.isc.iscb.platform.core.debug;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;
import kd.isc.iscb.util.script.Program;

/**
 * 脚本调试状态：当前调试的用户，以及其脚本停在哪一行（变量值）。调试用户的脚本执行到断点时停下，
 * 直到调试器继续（resume）、结束调试或超时。
 */
public class ScriptDebugCache {
	private static volatile String debugUserId;
	private static Map<String, Object> stop;

	static {
		Program.setBreakpointHandler(ScriptDebugCache::stopped);
	}

	public static String getDebugUserId() {
		return debugUserId;
	}

	/** Makes the user the debugging one (null ends debugging and lets a stopped script go on). */
	public static synchronized void setDebugUserId(String userId) {
		debugUserId = userId;
		ScriptDebugCache.class.notifyAll();
	}

	/** Where the debugged script stands: {line, variables}, or null when it does not stand at a breakpoint. */
	public static synchronized Map<String, Object> getStop() {
		return stop;
	}

	public static synchronized void resume() {
		stop = null;
		ScriptDebugCache.class.notifyAll();
	}

	private static synchronized void stopped(Program program, int line, Supplier<Map<String, Object>> vars) {
		String user = RequestContext.get().getUserId();
		if (!user.equals(debugUserId)) {
			return;
		}
		Map<String, Object> thisStop = new LinkedHashMap<>();
		thisStop.put("line", line);
		thisStop.put("variables", vars.get());
		stop = thisStop;
		try {
			while (stop == thisStop && user.equals(debugUserId) && !program.isTimedOut()) {
				ScriptDebugCache.class.wait(200);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			if (stop == thisStop) {
				stop = null;
			}
		}
	}
}
