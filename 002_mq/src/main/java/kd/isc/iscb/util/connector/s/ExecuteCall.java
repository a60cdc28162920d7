/*
 * Binds the parameters in order and executes once. It returns the rows of the result, limited by
 * QueryList's size setting, when execute reports one, and otherwise the update count.
 */
package kd.isc.iscb.util.connector.s;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import kd.isc.iscb.util.db.DbUtil;

/**
 * execute_call([连接,] "{call proc(?,?)}", [参数...])：调用存储过程；有结果集时返回其行，否则返回影响行数。
 */
public class ExecuteCall extends SqlFunction {
	@Override
	Object run(Connection cn, String sql, List<?> params) throws SQLException {
		try (CallableStatement cs = cn.prepareCall(sql)) {
			DbUtil.bind(cs, params);
			return cs.execute() ? DbUtil.rows(cs.getResultSet(), QueryList.getResultSetMaxSize()) : (Object) cs.getUpdateCount();
		}
	}
}
