// Stand-in for the host (kd.bos): transactions; a connection to a route's database is one to the stand-in's store.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.host.Host;

public class TX {
	public static Connection getConnection(String routeKey, boolean readOnly) {
		try {
			Connection cn = Host.store().connection();
			cn.setReadOnly(readOnly);
			return cn;
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}
}
