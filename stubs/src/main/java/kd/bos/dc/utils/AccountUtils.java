// Stand-in for the host (kd.bos): the environment's accounts: the stand-in runs one, the current one (settings account.id, account.name, tenant.id).
package kd.bos.dc.utils;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.host.Host;

public class AccountUtils {
	public static List<Account> getAllAccountsOfCurrentEnv() {
		RequestContext ctx = RequestContext.get();
		return List.of(new Account(ctx.getAccountId(), Host.setting("account.name", "default"), ctx.getTenantId()));
	}

	/** The account of the id (its number: setting account.number), or null. */
	public static Account getAccountById(String accountId) {
		for (Account a : getAllAccountsOfCurrentEnv()) {
			if (a.getAccountId().equals(accountId)) {
				a.setAccountNumber(Host.setting("account.number", "default"));
				return a;
			}
		}
		return null;
	}
}
