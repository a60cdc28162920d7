package kd.isc.iscb.util.db;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.script.feature.sql.SqlRuntime;

/**
 * 数据库工具：取连接、绑参数、读结果集、关闭、估算大小。
 */
public class DbUtil {
	/** The JDBC connection of a script's connection object; null means the current one (SqlRuntime). */
	public static Connection jdbc(Object cn) {
		Object c = cn == null ? SqlRuntime.getCurrent() : cn;
		if (c instanceof Connection) {
			return (Connection) c;
		}
		if (c instanceof DbConnection) {
			return ((DbConnection) c).getJdbcConnection();
		}
		throw new IllegalArgumentException("不是数据库连接：" + c);
	}

	public static void bind(PreparedStatement ps, List<?> params) throws SQLException {
		for (int i = 0; params != null && i < params.size(); i++) {
			ps.setObject(i + 1, params.get(i));
		}
	}

	/** The rows as maps of column label (lower case) to value; refused past maxSize bytes. */
	public static List<Map<String, Object>> rows(ResultSet rs, long maxSize) throws SQLException {
		List<Map<String, Object>> rows = new ArrayList<>();
		ResultSetMetaData md = rs.getMetaData();
		long size = 0;
		while (rs.next()) {
			Map<String, Object> row = new LinkedHashMap<>();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				Object v = rs.getObject(i);
				size += getObjectSize(v);
				row.put(md.getColumnLabel(i).toLowerCase(), v);
			}
			if (size >= maxSize) {
				throw new IllegalStateException("查询结果超过允许的最大字节数 " + maxSize + "（ISC_QUERY_MAX_SIZE）");
			}
			rows.add(row);
		}
		return rows;
	}

	/** About how many bytes the value takes as text. */
	public static long getObjectSize(Object o) {
		return o == null ? 0 : o.toString().getBytes(StandardCharsets.UTF_8).length;
	}

	/** The first row the query gives, the params bound with their JDBC types; null for none. */
	public static DataRow executeRow(Connection cn, String sql, List<?> params, List<Integer> types) {
		try (PreparedStatement ps = cn.prepareStatement(sql)) {
			for (int i = 0; i < params.size(); i++) {
				ps.setObject(i + 1, params.get(i), types.get(i));
			}
			try (ResultSet rs = ps.executeQuery()) {
				List<Map<String, Object>> rows = rows(rs, Long.MAX_VALUE);
				if (rows.isEmpty()) {
					return null;
				}
				DataRow row = new DataRow();
				row.putAll(rows.get(0));
				return row;
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** Closes a connection object quietly. */
	public static void close(Object cn) {
		close(cn, false);
	}

	/** Closes a connection object; errors are thrown only when throwOnError. */
	public static void close(Object cn, boolean throwOnError) {
		try {
			if (cn instanceof AutoCloseable) {
				((AutoCloseable) cn).close();
			}
		} catch (Exception e) {
			if (throwOnError) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
	}
}
