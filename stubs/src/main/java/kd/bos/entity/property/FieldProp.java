// Stand-in for the host (kd.bos): a simple field (text, int, long, decimal, bool, date).
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {
	private String kind = "text";
	private Object defaultValue;

	public FieldProp() {
	}

	public FieldProp(String name, String kind, Object defaultValue) {
		super(name);
		this.kind = kind;
		this.defaultValue = defaultValue;
	}

	/** A value of this field's kind from text (seed data, the runner's actions). */
	public Object parse(Object v) {
		if (!(v instanceof String) || "text".equals(kind)) {
			return v;
		}
		String s = ((String) v).trim();
		switch (kind) {
		case "int":
			return s.isEmpty() ? 0 : Integer.valueOf(s);
		case "long":
			return s.isEmpty() ? 0L : Long.valueOf(s);
		case "decimal":
			return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
		case "bool":
			return "1".equals(s) || "true".equalsIgnoreCase(s);
		default:
			return s.isEmpty() ? null : java.sql.Timestamp.valueOf(s.length() == 10 ? s + " 00:00:00" : s);
		}
	}

	@Override
	public Class<?> getPropertyType() {
		switch (kind) {
		case "int":
			return Integer.class;
		case "long":
			return Long.class;
		case "decimal":
			return BigDecimal.class;
		case "bool":
			return Boolean.class;
		case "date":
			return java.util.Date.class;
		default:
			return String.class;
		}
	}

	/** text, int, long, decimal, bool or date. */
	public String getKind() {
		return kind;
	}

	@Override
	public Object getDefaultValue() {
		if (defaultValue != null) {
			return parse(defaultValue);
		}
		switch (kind) {
		case "int":
			return 0;
		case "long":
			return 0L;
		case "decimal":
			return BigDecimal.ZERO;
		case "bool":
			return Boolean.FALSE;
		case "date":
			return null;
		default:
			return "";
		}
	}
}
