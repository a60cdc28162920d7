// Stand-in for the host (kd.bos): the org tree; the root org from the setting "org.root".
package kd.bos.servicehelper.org;

import kd.bos.host.Host;

public class OrgUnitServiceHelper {
	public static long getRootOrgId() {
		return Long.parseLong(Host.setting("org.root", "100000"));
	}
}
