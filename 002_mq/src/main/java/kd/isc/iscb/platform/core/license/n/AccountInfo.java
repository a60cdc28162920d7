package kd.isc.iscb.platform.core.license.n;

import kd.isc.iscb.platform.core.license.LicenseInfo;

/**
 * 当前账套的许可。
 */
public class AccountInfo {
	private final LicenseInfo licence;

	AccountInfo(LicenseInfo licence) {
		this.licence = licence;
	}

	/**
	 * The server's licence. The licence service grants a connection by listing it with its serial
	 * number; it lists none here, so a connection is unlicensed, or unlisted under a valid licence.
	 */
	public ConnectionInfo getMqConnection(long serverId) {
		return new ConnectionInfo(licence.isExpired() ? "未授权" : "未登记", "");
	}
}
