// Stand-in for the host (kd.bos): a property of a dynamic entity type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
	private String name;

	public DynamicProperty() {
	}

	public DynamicProperty(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The type of the values. */
	public Class<?> getPropertyType() {
		return Object.class;
	}

	/** The value a new object holds. */
	public Object getDefaultValue() {
		return null;
	}

	@Override
	public String toString() {
		return name;
	}
}
