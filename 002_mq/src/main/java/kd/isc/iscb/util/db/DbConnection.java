/*
 * DbUtil.jdbc accepts these besides plain Connections, taking getJdbcConnection.
 */
package kd.isc.iscb.util.db;

import java.sql.Connection;

/**
 * 脚本可用的数据库连接：给出其 JDBC 连接。
 */
public interface DbConnection extends AutoCloseable {
	Connection getJdbcConnection();
}
