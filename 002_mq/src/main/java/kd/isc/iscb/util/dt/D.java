package kd.isc.iscb.util.dt;

import java.lang.reflect.InvocationTargetException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 数据转换：null 与空白按缺省值处理。
 */
public class D {
	/** null or blank gives null; anything else its text. */
	public static String s(Object o) {
		if (o == null) {
			return null;
		}
		String s = o.toString();
		return s.trim().isEmpty() ? null : s;
	}

	/** null or blank gives 0; a record gives its pk. */
	public static long l(Object o) {
		if (o instanceof DynamicObject) {
			o = ((DynamicObject) o).getPkValue();
		}
		if (o instanceof Number) {
			return ((Number) o).longValue();
		}
		if (o instanceof Boolean) {
			return (Boolean) o ? 1 : 0;
		}
		if (o instanceof Date) {
			return ((Date) o).getTime();
		}
		String s = s(o);
		return s == null ? 0 : Long.parseLong(s.trim());
	}

	public static int i(Object o) {
		return (int) l(o);
	}

	/** true for Boolean true, a non-zero number, "true" or "1". */
	public static boolean x(Object o) {
		if (o instanceof Boolean) {
			return (Boolean) o;
		}
		if (o instanceof Number) {
			return ((Number) o).doubleValue() != 0;
		}
		String s = s(o);
		return s != null && ("1".equals(s.trim()) || "true".equalsIgnoreCase(s.trim()));
	}

	/** A date from a date, epoch milliseconds, or "yyyy-MM-dd[ HH:mm:ss]". */
	public static Date t(Object o) {
		if (o == null || o instanceof Date) {
			return (Date) o;
		}
		if (o instanceof Number) {
			return new Date(((Number) o).longValue());
		}
		if (o instanceof LocalDateTime) {
			return Timestamp.valueOf((LocalDateTime) o);
		}
		String s = s(o);
		try {
			return s == null ? null : new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
		} catch (ParseException e) {
			throw e(e);
		}
	}

	/** A list of the items that can be changed. */
	@SafeVarargs
	public static <T> List<T> asList(T... items) {
		return new ArrayList<>(Arrays.asList(items));
	}

	/** The exception as an unchecked one, to throw. */
	public static RuntimeException e(Throwable e) {
		if (e instanceof InvocationTargetException && e.getCause() != null) {
			e = e.getCause();
		}
		return e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e.getMessage() == null ? StringUtil.getMessage(e) : e.getMessage(), e);
	}
}
