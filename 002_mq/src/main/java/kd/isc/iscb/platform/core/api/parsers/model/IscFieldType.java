/*
 * Lists the parameter types, each paired with the name it shows under.
 */
package kd.isc.iscb.platform.core.api.parsers.model;

/**
 * 接口参数的类型；类型名即参数分录中类型下拉框的值。
 */
public enum IscFieldType {
	/**
	 * STRUCT and IERP_FILE keep upper-case names, while the others are lower case.
	 */
	STRING("string"), INT("int"), LONG("long"), DECIMAL("decimal"), DOUBLE("double"), BOOLEAN("boolean"), DATETIME("datetime"),
	STRUCT("STRUCT"), UNKNOWN("unknown"), IERP_FILE("IERP_FILE");

	private final String typeName;

	IscFieldType(String typeName) {
		this.typeName = typeName;
	}

	public String getTypeName() {
		return typeName;
	}
}
