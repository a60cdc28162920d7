package kd.isc.iscb.platform.core.util;

import java.util.Objects;

import kd.bos.context.RequestContext;

/**
 * 当前请求上下文。
 */
public class ContextUtil {
	/** Whether the account and tenant are the current ones. */
	public static boolean isCurrentContext(String accountId, String tenantId) {
		RequestContext ctx = RequestContext.get();
		return Objects.equals(accountId, ctx.getAccountId()) && Objects.equals(tenantId, ctx.getTenantId());
	}
}
