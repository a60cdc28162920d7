package kd.isc.iscb.platform.core.license.n;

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
		// TEMP until the licence stand-in lands
		tenant = new TenantInfo(new AccountInfo("未授权"));
		return tenant;
	}
}
