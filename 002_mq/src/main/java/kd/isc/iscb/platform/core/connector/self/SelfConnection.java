/*
 * Lazily opens one JDBC connection to the host store and reuses it until close. Both methods are
 * synchronized on the instance, so concurrent callers share a single connection.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.host.Host;
import kd.isc.iscb.util.db.DbConnection;

/**
 * 平台自身数据库的连接（脚本里的 $this），首次使用时打开。
 */
public class SelfConnection implements DbConnection {
	private Connection cn;

	@Override
	public synchronized Connection getJdbcConnection() {
		try {
			if (cn == null) {
				cn = Host.store().connection();
			}
			return cn;
		} catch (SQLException e) {
			// The exception is rethrown unchecked because the overriding method declares no
			// checked exceptions.
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	@Override
	public synchronized void close() throws SQLException {
		if (cn != null) {
			cn.close();
			// Clearing the field lets a later getJdbcConnection open a fresh connection.
			cn = null;
		}
	}

	@Override
	public String toString() {
		return "$this";
	}
}
