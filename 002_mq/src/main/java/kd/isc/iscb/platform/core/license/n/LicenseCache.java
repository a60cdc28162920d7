/*
 * Keeps the tenant's licence view, built on first use or by refreshTenant.
 */
package kd.isc.iscb.platform.core.license.n;

import kd.isc.iscb.platform.core.license.IscLicenseUtil;

/**
 * 租户许可的缓存，取自许可服务。
 */
public class LicenseCache {
	private static volatile TenantInfo tenant;

	public static TenantInfo getTenant() {
		TenantInfo t = tenant;
		return t == null ? refreshTenant() : t;
	}

	/** Asks the licence service again. */
	public static synchronized TenantInfo refreshTenant() {
		// The licence cache is cleared first, so the service is asked again instead of reusing the
		// cached licence.
		IscLicenseUtil.refreshCache();
		tenant = new TenantInfo(new AccountInfo(IscLicenseUtil.getTenantLicenseInfo()));
		return tenant;
	}
}
