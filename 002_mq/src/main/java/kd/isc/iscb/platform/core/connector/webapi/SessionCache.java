package kd.isc.iscb.platform.core.connector.webapi;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.IscScript;

/**
 * WebAPI 连接的登录会话：按连接缓存登录脚本的结果（如令牌），脚本中 $connection 为连接配置，$ext 为连接类型的扩展。
 */
public class SessionCache {
	private static final Map<Object, Object> SESSIONS = new ConcurrentHashMap<>();

	/** The connection's session: the cached one, else what the login script returns; null without a login script. */
	public static Object getLoginInfo(DynamicObject cfg, String loginScript, Map<String, Object> extensions) {
		if (loginScript == null) {
			return null;
		}
		return SESSIONS.computeIfAbsent(cfg.getPkValue(), pk -> {
			Map<String, Object> ctx = new HashMap<>();
			ctx.put("$connection", new HashMap<>(cfg.getValues()));
			ctx.put("$ext", extensions);
			return IscScript.compile(loginScript, ctx).eval(ctx);
		});
	}
}
