// Stand-in for the host (kd.bos): string helpers.
package kd.bos.dataentity.utils;

import java.util.Collections;
import java.util.StringTokenizer;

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

	public static boolean isNotBlank(String s) {
		return !isBlank(s);
	}

	/** The parts between any of the separator characters, empty ones left out. */
	public static String[] split(String s, String separatorChars) {
		return Collections.list(new StringTokenizer(s, separatorChars)).toArray(new String[0]);
	}
}
