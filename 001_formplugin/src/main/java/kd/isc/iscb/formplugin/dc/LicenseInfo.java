/*
 * A script function that ignores its arguments and returns an immutable one-entry map telling
 * whether the tenant's ISC license has expired.
 */
package kd.isc.iscb.formplugin.dc;

import java.util.Map;

import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 脚本函数 LicenseInfo()：租户的 ISC 许可状态。
 */
public class LicenseInfo implements NativeFunction {
	@Override
	public Object call(Object... args) {
		return Map.of("expired", IscLicenseUtil.getTenantLicenseInfo().isExpired());
	}
}
