// Stand-in for the host (kd.bos): an item of a combo field: caption and value.
package kd.bos.entity;

public class ValueMapItem {
	private final String name;
	private final String value;

	public ValueMapItem(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
