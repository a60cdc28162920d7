// Stand-in for the host (kd.bos): a selected row of a list.
package kd.bos.entity.datamodel;

public class ListSelectedRow {
	private final Object primaryKeyValue;
	private String number;
	private String name;

	public ListSelectedRow(Object primaryKeyValue) {
		this.primaryKeyValue = primaryKeyValue;
	}

	public ListSelectedRow(Object primaryKeyValue, String number, String name) {
		this(primaryKeyValue);
		this.number = number;
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return primaryKeyValue + (number == null ? "" : " " + number);
	}

	public Object getPrimaryKeyValue() {
		return primaryKeyValue;
	}
}
