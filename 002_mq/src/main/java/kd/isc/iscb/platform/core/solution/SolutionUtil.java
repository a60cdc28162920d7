package kd.isc.iscb.platform.core.solution;

import kd.isc.iscb.util.dt.D;

/**
 * 方案资源的工具：资源的全键与时间字段。
 */
public class SolutionUtil {

	/** The key of a resource: its entity and pk (a number and its text give the same key). */
	public static String getFullKey(String entity, Object pk) {
		return entity + "#" + D.s(pk);
	}

	/** The field that holds when a resource of the entity was last changed. */
	public static String getTimeField(String entity) {
		return "modifytime";
	}
}
