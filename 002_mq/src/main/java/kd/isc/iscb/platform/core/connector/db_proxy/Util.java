/*
 * Gives the access key that a database proxy program uses to call this environment back, built
 * from the link by ConnectorUtil.getAccessKey.
 */
package kd.isc.iscb.platform.core.connector.db_proxy;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;

/**
 * 数据库代理（db_proxy、SAP-RFC-Proxy）：代理程序连回本环境所用的访问键。
 */
public class Util {
	public static String getDbProxyAccessKey(DynamicObject link) {
		return ConnectorUtil.getAccessKey(link);
	}
}
