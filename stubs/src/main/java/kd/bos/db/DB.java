// Stand-in for the host (kd.bos): SQL on a route, run on the stand-in's store (H2).
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import kd.bos.host.Host;

public class DB {
	public static boolean execute(DBRoute route, String sql, Object[] params) {
		try (Connection cn = Host.store().connection(); PreparedStatement ps = cn.prepareStatement(sql)) {
			set(ps, params);
			return ps.execute();
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
		try (Connection cn = Host.store().connection(); PreparedStatement ps = cn.prepareStatement(sql)) {
			for (Object[] p : params) {
				set(ps, p);
				ps.addBatch();
			}
			return ps.executeBatch();
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	private static void set(PreparedStatement ps, Object[] params) throws SQLException {
		for (int i = 0; params != null && i < params.length; i++) {
			ps.setObject(i + 1, params[i] instanceof java.util.Date ? new java.sql.Timestamp(((java.util.Date) params[i]).getTime()) : params[i]);
		}
	}
}
