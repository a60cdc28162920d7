// Stand-in for the host (kd.bos): a field that refers to a record of another entity (basedata).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
	private final String baseEntityId;

	public BasedataProp(String name, String baseEntityId) {
		super(name);
		this.baseEntityId = baseEntityId;
	}

	@Override
	public Class<?> getPropertyType() {
		return kd.bos.dataentity.entity.DynamicObject.class;
	}

	public String getBaseEntityId() {
		return baseEntityId;
	}
}
