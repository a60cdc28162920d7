package kd.isc.iscb.platform.core.imp;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.isc.iscb.platform.core.solution.PublicResourceUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 解决方案与集成云的同步：当前用户的点赞、点赞数，方案在云端是否可用。
 * A solution the cloud does not hold, or has withdrawn, is refused with "解决方案在云端不存在" /
 * "解决方案在云端已下架".
 */
public class SolutionSyncCloudUtil {
	private static final String API = "kapi/v2/kdec/iscb/isc_solution_center/";

	/** True when the cloud holds the solution and offers it. */
	public static boolean checkCloudApi(long solutionId) {
		return D.x(get("check_solution", solutionId).get("data"));
	}

	/** Likes (enjoy true) or unlikes the solution for the user the params name; data: the new like count. */
	public static Map<String, Object> uploadSolutionEnjoy(long solutionId, Map<String, Object> params) {
		Map<String, Object> body = new HashMap<>(params);
		body.put("id", solutionId);
		return PublicResourceUtil.call(API + "solution_enjoy", null, body);
	}

	/** data: the solution's like count. */
	public static Map<String, Object> getEnjoyCount(long solutionId) {
		return get("enjoy_count", solutionId);
	}

	public static boolean getCurrentUserEnjoy(long solutionId) {
		return D.x(get("user_enjoy?user=" + RequestContext.get().getCurrUserId(), solutionId).get("data"));
	}

	private static Map<String, Object> get(String api, long solutionId) {
		Map<String, Object> params = new HashMap<>();
		params.put("id", solutionId);
		return PublicResourceUtil.call(API + api, params, null);
	}
}
