/*
 * call finds the SQL, picks the connection, gathers the parameters and passes them to the
 * subclass's run, turning SQLException into IllegalStateException.
 */
package kd.isc.iscb.util.connector.s;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 脚本的 SQL 函数：fn([连接,] sql, [参数...])；不给连接时用当前连接（$this）。
 */
abstract class SqlFunction implements NativeFunction {
	@Override
	public Object call(Object... args) {
		// A non-String first argument is the connection, so the SQL comes second: (cn, "select ?",
		// [1]) gives 1, and ("select ?", 1) gives 0.
		int sqlIndex = args.length > 0 && !(args[0] instanceof String) ? 1 : 0;
		Connection cn = DbUtil.jdbc(sqlIndex == 1 ? args[0] : null);
		String sql = (String) args[sqlIndex];
		// A list right after the SQL is the parameter list, and otherwise the remaining arguments
		// are: ("sql", 1, 2) gives [1, 2].
		List<?> params = args.length > sqlIndex + 1 && args[sqlIndex + 1] instanceof List ? (List<?>) args[sqlIndex + 1] : Arrays.asList(args).subList(sqlIndex + 1, args.length);
		try {
			return run(cn, sql, params);
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	abstract Object run(Connection cn, String sql, List<?> params) throws SQLException;
}
