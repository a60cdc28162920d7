// Stand-in for the host (kd.bos): a query condition (=, <>, !=, >, >=, <, <=, in, not in, like,
// is null, is not null), joined left to right with and/or; the stand-in's store tests rows with it.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
	private final String property;
	private final String cp;
	private final Object value;
	private final List<Object[]> nest = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp.trim().toLowerCase();
		this.value = value;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter and(QFilter f) {
		nest.add(new Object[] { "and", f });
		return this;
	}

	public QFilter or(String property, String cp, Object value) {
		return or(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter f) {
		nest.add(new Object[] { "or", f });
		return this;
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	public String getProperty() {
		return property;
	}

	public Object getValue() {
		return value;
	}

	/** Whether the row meets this condition and the ones joined to it. */
	public boolean test(DynamicObject row) {
		boolean r = testOwn(row);
		for (Object[] n : nest) {
			boolean next = ((QFilter) n[1]).test(row);
			r = "and".equals(n[0]) ? r && next : r || next;
		}
		return r;
	}

	public static boolean test(DynamicObject row, QFilter... filters) {
		for (QFilter f : filters == null ? new QFilter[0] : filters) {
			if (f != null && !f.test(row)) {
				return false;
			}
		}
		return true;
	}

	private boolean testOwn(DynamicObject row) {
		Object v = norm("id".equals(property) ? row.getPkValue() : row.get(property));
		switch (cp) {
		case "=":
			return same(v, norm(value));
		case "<>":
		case "!=":
			return !same(v, norm(value));
		case "in":
		case "not in":
			boolean found = false;
			for (Object o : values(value)) {
				found |= same(v, norm(o));
			}
			return found == "in".equals(cp);
		case "like":
			String regex = ("\\Q" + value + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
			return v != null && Pattern.compile(regex, Pattern.DOTALL).matcher(v.toString()).matches();
		case "is null":
			return v == null || "".equals(v);
		case "is not null":
			return v != null && !"".equals(v);
		default:
			int c = compare(v, norm(value));
			return cp.equals(">") ? c > 0 : cp.equals(">=") ? c >= 0 : cp.equals("<") ? c < 0 : cp.equals("<=") && c <= 0;
		}
	}

	private static Collection<?> values(Object v) {
		if (v instanceof Collection) {
			return (Collection<?>) v;
		}
		if (v instanceof Object[]) {
			return Arrays.asList((Object[]) v);
		}
		if (v instanceof long[]) {
			return Arrays.stream((long[]) v).boxed().toList();
		}
		return List.of(v);
	}

	private static Object norm(Object v) {
		if (v instanceof DynamicObject) {
			v = ((DynamicObject) v).getPkValue();
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		if (v instanceof Number) {
			return new BigDecimal(v.toString());
		}
		return v == null ? null : v instanceof String ? ((String) v).trim() : v;
	}

	private static boolean same(Object a, Object b) {
		return a == null || b == null ? blank(a) && blank(b) : compare(a, b) == 0;
	}

	private static boolean blank(Object v) {
		return v == null || "".equals(v);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compare(Object a, Object b) {
		if (a == null || b == null) {
			return a == b ? 0 : a == null ? -1 : 1;
		}
		if (a instanceof BigDecimal && !(b instanceof BigDecimal)) {
			try {
				b = new BigDecimal(b.toString());
			} catch (NumberFormatException e) {
				return a.toString().compareTo(b.toString());
			}
		} else if (b instanceof BigDecimal && !(a instanceof BigDecimal)) {
			return -compare(b, a);
		}
		return a.getClass() == b.getClass() && a instanceof Comparable ? ((Comparable) a).compareTo(b) : a.toString().compareTo(b.toString());
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(property + " " + cp + (cp.contains("null") ? "" : " " + (value instanceof String ? "'" + value + "'" : values(value).size() > 1 || value instanceof Collection ? values(value).toString() : String.valueOf(value))));
		for (Object[] n : nest) {
			sb.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
		}
		return sb.toString();
	}
}
