/*
 * SqlFunction hands run the list after the SQL, and each item must itself be a list of parameters
 * for one batch entry. The result lists the driver's count for each entry, in order.
 */
package kd.isc.iscb.util.connector.s;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.isc.iscb.util.db.DbUtil;

/**
 * execute_batch([连接,] sql, [[参数...], [参数...]])：同一语句按每组参数批量执行，返回各组影响行数。
 */
public class ExecuteBatch extends SqlFunction {
	@Override
	Object run(Connection cn, String sql, List<?> rows) throws SQLException {
		try (PreparedStatement ps = cn.prepareStatement(sql)) {
			for (Object row : rows) {
				DbUtil.bind(ps, (List<?>) row);
				ps.addBatch();
			}
			List<Integer> counts = new ArrayList<>();
			for (int n : ps.executeBatch()) {
				counts.add(n);
			}
			return counts;
		}
	}
}
