/*
 * Keeps one cookie per link in a concurrent map shared by all callers, keyed by D.l of the link's
 * primary key; put replaces any earlier cookie and remove drops it.
 */
package kd.isc.iscb.platform.core.connector.k3cloud.cookie;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.dt.D;

/**
 * k3cloud 登录会话的 cookie，按连接缓存。
 */
public class CookieCache {
	private static final Map<Long, String> COOKIES = new ConcurrentHashMap<>();

	public static void put(DynamicObject link, String cookie) {
		COOKIES.put(D.l(link.getPkValue()), cookie);
	}

	public static void remove(DynamicObject link) {
		COOKIES.remove(D.l(link.getPkValue()));
	}
}
