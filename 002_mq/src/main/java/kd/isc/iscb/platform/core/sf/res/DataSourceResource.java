package kd.isc.iscb.platform.core.sf.res;

import java.util.ArrayList;
import java.util.List;

import kd.isc.iscb.util.db.DbUtil;

/**
 * 一次脚本执行内资源所开连接的池：执行前建立，执行后全部关闭。
 */
public class DataSourceResource {
	private static final ThreadLocal<List<AutoCloseable>> POOL = new ThreadLocal<>();

	public static void createConnectionPool() {
		POOL.set(new ArrayList<>());
	}

	/** Keeps the connection until the pool is disposed; outside a pool the caller closes it. */
	public static void add(AutoCloseable cn) {
		if (POOL.get() != null) {
			POOL.get().add(cn);
		}
	}

	public static void disposeConnectionPool() {
		List<AutoCloseable> cns = POOL.get();
		POOL.remove();
		for (AutoCloseable cn : cns == null ? new ArrayList<AutoCloseable>() : cns) {
			DbUtil.close(cn, false);
		}
	}
}
