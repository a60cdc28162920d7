package kd.isc.iscb.util.connector.s;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import kd.isc.iscb.util.db.DbUtil;

/**
 * query_list([连接,] sql, [参数...])：查询，结果为行（列名到值）的列表。
 */
public class QueryList extends SqlFunction {
	/** The most bytes a query result (or a download) may hold: setting ISC_QUERY_MAX_SIZE, else 10 MB. */
	public static int getResultSetMaxSize() {
		String v = System.getProperty("ISC_QUERY_MAX_SIZE", System.getenv("ISC_QUERY_MAX_SIZE"));
		return v == null ? 10 * 1024 * 1024 : Integer.parseInt(v.trim());
	}

	@Override
	Object run(Connection cn, String sql, List<?> params) throws SQLException {
		try (PreparedStatement ps = cn.prepareStatement(sql)) {
			DbUtil.bind(ps, params);
			try (ResultSet rs = ps.executeQuery()) {
				return DbUtil.rows(rs, getResultSetMaxSize());
			}
		}
	}
}
