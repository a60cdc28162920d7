package kd.isc.iscb.platform.core.util;

import kd.isc.iscb.platform.core.api.parsers.model.IscFieldType;

/**
 * 名称与数据类型的通用判断。
 */
public class CommonUtil {
	/** The platform's type name of a Java type (by simple name); "REF" for a reference to a record. */
	public static String formatDataType(String javaSimpleName) {
		switch (javaSimpleName) {
		case "DynamicObject":
		case "DynamicObjectCollection":
			return "REF";
		case "String":
			return IscFieldType.STRING.getTypeName();
		case "Integer":
		case "int":
			return IscFieldType.INT.getTypeName();
		case "Long":
		case "long":
			return IscFieldType.LONG.getTypeName();
		case "BigDecimal":
			return IscFieldType.DECIMAL.getTypeName();
		case "Double":
		case "double":
			return IscFieldType.DOUBLE.getTypeName();
		case "Boolean":
		case "boolean":
			return IscFieldType.BOOLEAN.getTypeName();
		case "Date":
		case "Timestamp":
			return IscFieldType.DATETIME.getTypeName();
		default:
			return IscFieldType.UNKNOWN.getTypeName();
		}
	}

	/** True unless s is a name of letters, digits and underscores that does not start with a digit. */
	public static boolean isIllegalString(String s) {
		return s == null || !s.matches("[A-Za-z_][A-Za-z0-9_]*");
	}
}
