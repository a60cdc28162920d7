// Stand-in for the host (kd.bos): string helpers.
package kd.bos.dataentity.utils;

public class StringUtils {
	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}
}
