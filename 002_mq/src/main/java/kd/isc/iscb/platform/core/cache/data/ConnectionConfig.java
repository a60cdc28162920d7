package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;

/**
 * 连接配置（isc_database_link）。
 */
public class ConnectionConfig {
	public static DynamicObject getConfig(long id) {
		DynamicObject cfg = BusinessDataServiceHelper.loadSingle(id, "isc_database_link");
		if (cfg == null) {
			throw new IllegalArgumentException("Connection config " + id + " is not found.");
		}
		return cfg;
	}

	public static boolean isEmptyPassword(String password) {
		return password == null || password.isEmpty();
	}

	/** The link's password: the new field, else the old one a link saved before it kept. */
	public static String getPassword(DynamicObject cfg) {
		String pwd = cfg.getString("newpwd");
		return isEmptyPassword(pwd) ? D.s(cfg.get("password")) : pwd;
	}
}
