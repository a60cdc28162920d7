/*
 * Opens JDBC connections through DriverManager from a link's database type, server, port, user and
 * password, and close simply closes the Connection. getUrl maps each supported type to its URL
 * form. For the udf type, the driver class named in attr8 is loaded first and the URL is taken
 * unchanged from attr7.
 */
package kd.isc.iscb.platform.core.connector.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.util.dt.D;

/**
 * 数据库连接：按类型的 JDBC 驱动与 URL（自定义类型用配置的 URL 与驱动类）。
 */
public class JdbcConnectionFactory implements ConnectionFactory {
	private static final int LOGIN_TIMEOUT_SECONDS = 10;

	@Override
	public Object connect(DynamicObject cfg) throws Exception {
		String type = cfg.getString("database_type");
		// Loading the class runs its static initializer, where a JDBC driver registers itself
		// before getConnection looks for one.
		if ("udf".equals(type)) {
			Class.forName(D.s(cfg.get("attr8")));
		}
		// The login timeout is a static DriverManager setting, so it also applies to other logins
		// in the same JVM.
		DriverManager.setLoginTimeout(LOGIN_TIMEOUT_SECONDS);
		return DriverManager.getConnection(getUrl(cfg), D.s(cfg.get("user")), ConnectionConfig.getPassword(cfg));
	}

	/** The JDBC URL of the link: its type's form of server, port and database. */
	public static String getUrl(DynamicObject cfg) {
		String type = cfg.getString("database_type");
		String server = cfg.getString("server_ip") + ":" + cfg.getInt("server_port");
		String db = D.s(cfg.get("sql_database"));
		// A null type throws NullPointerException from the switch; any unlisted type throws
		// IllegalArgumentException.
		switch (type) {
		case "mysql":
			return "jdbc:mariadb://" + server + "/" + (db == null ? "" : db);
		case "sqlserver":
			return "jdbc:sqlserver://" + server + (db == null ? "" : ";databaseName=" + db) + ";encrypt=false";
		case "oracle":
			return "jdbc:oracle:thin:@//" + server + "/" + cfg.getString("oracle_service");
		case "PostgreSQL":
		case "PostgreSQL_New":
			return "jdbc:postgresql://" + server + "/" + (db == null ? "" : db);
		// DM ignores sql_database; only server and port go into the URL.
		case "DM":
			return "jdbc:dm://" + server;
		case "udf":
			return cfg.getString("attr7");
		default:
			throw new IllegalArgumentException("Connection type " + type + " is not a database.");
		}
	}

	@Override
	public void close(Object connection) throws Exception {
		((Connection) connection).close();
	}
}
