/*
 * Caches the current tenant's ISC licence expiry, read from the licence service, until
 * refreshCache clears it.
 */
package kd.isc.iscb.platform.core.license;

import kd.bos.context.RequestContext;
import kd.bos.license.LicenseServiceHelper;

/**
 * ISC 许可：从许可服务取得，缓存到刷新为止。
 */
public class IscLicenseUtil {
	private static final String PRODUCT = "isc";
	private static volatile LicenseInfo cache;

	public static void refreshCache() {
		cache = null;
	}

	public static LicenseInfo getTenantLicenseInfo() {
		LicenseInfo info = cache;
		// Concurrent first calls may each ask the service; the last one to write stays cached.
		if (info == null) {
			info = new LicenseInfo(LicenseServiceHelper.getValidTo(RequestContext.get().getTenantId(), PRODUCT));
			cache = info;
		}
		return info;
	}
}
