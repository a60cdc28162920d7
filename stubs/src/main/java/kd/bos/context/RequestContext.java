// Stand-in for the host (kd.bos): the current request: user, org, tenant and account, from the settings user.id, user.username (not user.name: the JVM sets that one), org.id, tenant.id, account.id.
package kd.bos.context;

import kd.bos.host.Host;

public class RequestContext {
	private static final RequestContext CONTEXT = new RequestContext();

	public static RequestContext get() {
		return CONTEXT;
	}

	public String getUserId() {
		return Host.setting("user.id", "1");
	}

	public String getUserName() {
		return Host.setting("user.username", "admin");
	}

	public long getCurrUserId() {
		return Long.parseLong(getUserId());
	}

	public long getOrgId() {
		return Long.parseLong(Host.setting("org.id", "100000"));
	}

	public String getTenantId() {
		return Host.setting("tenant.id", "local");
	}

	public String getAccountId() {
		return Host.setting("account.id", "1");
	}
}
