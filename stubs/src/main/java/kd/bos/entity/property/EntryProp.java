// Stand-in for the host (kd.bos): an entry (a collection of child rows) of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {
	private final DynamicObjectType itemType;

	public EntryProp(String name, DynamicObjectType itemType) {
		super(name);
		this.itemType = itemType;
	}

	public DynamicObjectType getItemType() {
		return itemType;
	}
}
