package kd.isc.iscb.platform.core.license;

import java.util.Date;

/**
 * 租户的 ISC 许可：有效期至。
 */
public class LicenseInfo {
	private final Date validTo;

	public LicenseInfo(Date validTo) {
		this.validTo = validTo;
	}

	/** True when no licence is granted or its period has passed. */
	public boolean isExpired() {
		return validTo == null || validTo.before(new Date());
	}
}
