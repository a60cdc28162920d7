/*
 * Holds one connection object per thread; setting null removes the entry so the thread keeps no
 * reference.
 */
package kd.isc.iscb.util.script.feature.sql;

/**
 * 当前线程上脚本 SQL 函数的缺省连接（未指明连接时用它）。
 */
public class SqlRuntime {
	private static final ThreadLocal<Object> CURRENT = new ThreadLocal<>();

	public static Object getCurrent() {
		return CURRENT.get();
	}

	public static void setCurrent(Object cn) {
		if (cn == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(cn);
		}
	}
}
