/*
 * Runs one update with the parameters bound in order. With commit true, the connection is
 * committed right after, but only when auto-commit is off, since JDBC refuses commit in
 * auto-commit mode.
 */
package kd.isc.iscb.util.connector.s;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import kd.isc.iscb.util.db.DbUtil;

/**
 * execute_update([连接,] sql, [参数...])：执行增删改，返回影响行数；commit 为真时随即提交。
 */
public class ExecuteUpdate extends SqlFunction {
	private final boolean commit;

	public ExecuteUpdate(boolean commit) {
		this.commit = commit;
	}

	@Override
	Object run(Connection cn, String sql, List<?> params) throws SQLException {
		try (PreparedStatement ps = cn.prepareStatement(sql)) {
			DbUtil.bind(ps, params);
			int count = ps.executeUpdate();
			if (commit && !cn.getAutoCommit()) {
				cn.commit();
			}
			return count;
		}
	}
}
