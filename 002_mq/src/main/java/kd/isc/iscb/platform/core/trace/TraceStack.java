package kd.isc.iscb.platform.core.trace;

import java.util.ArrayDeque;
import java.util.Deque;

import kd.isc.iscb.util.trace.TraceTask;

/**
 * 调用跟踪栈：任务在一个跟踪帧内执行，帧记下调用来源。
 */
public class TraceStack {
	private static final ThreadLocal<Deque<Caller>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

	public static Object trace(Caller caller, TraceTask task) {
		STACK.get().push(caller);
		try {
			return task.invoke();
		} finally {
			STACK.get().pop();
		}
	}

	/** The caller of the innermost frame, or null outside any. */
	public static Caller current() {
		return STACK.get().peek();
	}
}
