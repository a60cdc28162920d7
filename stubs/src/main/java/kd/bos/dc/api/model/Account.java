// Stand-in for the host (kd.bos): an account (data centre) of the environment.
package kd.bos.dc.api.model;

public class Account {
	private final String accountId;
	private final String accountName;
	private final String tenantId;
	private String accountNumber;

	public Account(String accountId, String accountName, String tenantId) {
		this.accountId = accountId;
		this.accountName = accountName;
		this.tenantId = tenantId;
	}

	public String getAccountId() {
		return accountId;
	}

	public String getAccountName() {
		return accountName;
	}

	public String getTenantId() {
		return tenantId;
	}

	public String getAccountNumber() {
		return accountNumber;
	}

	public void setAccountNumber(String accountNumber) {
		this.accountNumber = accountNumber;
	}
}
