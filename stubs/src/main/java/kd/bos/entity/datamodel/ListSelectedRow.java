// Stand-in for the host (kd.bos): a selected row of a list.
package kd.bos.entity.datamodel;

public class ListSelectedRow {
	private final Object primaryKeyValue;
	private String number;
	private String name;
	private String formID;
	private String billStatus;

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
		return primaryKeyValue + (number == null ? "" : " " + number) + (formID == null ? "" : " " + formID);
	}

	public String getFormID() {
		return formID;
	}

	public void setFormID(String formID) {
		this.formID = formID;
	}

	public Object getPrimaryKeyValue() {
		return primaryKeyValue;
	}

	public String getBillStatus() {
		return billStatus;
	}

	public void setBillStatus(String billStatus) {
		this.billStatus = billStatus;
	}
}
