package kd.isc.iscb.util.misc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class StringUtil {
	public static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}

	/** The non-blank parts, trimmed; null gives none. */
	public static String[] split(String s, char separator) {
		List<String> parts = new ArrayList<>();
		for (String p : s == null ? new String[0] : s.split(java.util.regex.Pattern.quote(String.valueOf(separator)))) {
			if (!p.trim().isEmpty()) {
				parts.add(p.trim());
			}
		}
		return parts.toArray(new String[0]);
	}

	public static String join(Collection<?> items, String separator) {
		StringBuilder sb = new StringBuilder();
		for (Object o : items) {
			sb.append(sb.length() > 0 ? separator : "").append(o);
		}
		return sb.toString();
	}

	/** How many times sub stands in s, not overlapping. */
	public static int count(String s, String sub) {
		int n = 0;
		for (int i = s == null ? -1 : s.indexOf(sub); i >= 0; i = s.indexOf(sub, i + sub.length())) {
			n++;
		}
		return n;
	}

	/** The message of the root cause, or its class name when it has none. */
	public static String getMessage(Throwable e) {
		while (e.getCause() != null && e.getCause() != e) {
			e = e.getCause();
		}
		return e.getMessage() == null ? e.getClass().getName() : e.getMessage();
	}

	/** The messages of the exception and its causes, each once, joined by "; "; the root cause's class name when none has one. */
	public static String getCascadeMessage(Throwable e) {
		java.util.Set<String> messages = new java.util.LinkedHashSet<>();
		Throwable t = e;
		for (; t.getCause() != null && t.getCause() != t; t = t.getCause()) {
			if (t.getMessage() != null) {
				messages.add(t.getMessage());
			}
		}
		if (t.getMessage() != null) {
			messages.add(t.getMessage());
		}
		return messages.isEmpty() ? t.getClass().getName() : join(messages, "; ");
	}

	/** At most max characters of s. */
	public static String trim(String s, int max) {
		return s == null || s.length() <= max ? s : s.substring(0, max);
	}
}
