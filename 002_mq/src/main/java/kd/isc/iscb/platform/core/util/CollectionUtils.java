/*
 * Null counts as empty for both arrays and collections, so callers need no separate null check.
 */
package kd.isc.iscb.platform.core.util;

import java.util.Collection;

/**
 * 集合与数组的判空。
 */
public class CollectionUtils {
	public static boolean isEmpty(Object[] array) {
		return array == null || array.length == 0;
	}

	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}
}
