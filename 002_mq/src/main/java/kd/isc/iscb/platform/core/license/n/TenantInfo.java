/*
 * Holds the licence view of the tenant's current account.
 */
package kd.isc.iscb.platform.core.license.n;

/**
 * 租户的许可。
 */
public class TenantInfo {
	private final AccountInfo currentAccount;

	TenantInfo(AccountInfo currentAccount) {
		this.currentAccount = currentAccount;
	}

	public AccountInfo getCurrentAccount() {
		return currentAccount;
	}
}
