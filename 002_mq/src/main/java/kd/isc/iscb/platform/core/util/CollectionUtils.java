package kd.isc.iscb.platform.core.util;

/**
 * 集合与数组的判空。
 */
public class CollectionUtils {
	public static boolean isEmpty(Object[] array) {
		return array == null || array.length == 0;
	}
}
