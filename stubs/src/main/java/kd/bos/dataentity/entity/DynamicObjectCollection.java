// Stand-in for the host (kd.bos): the rows of an entry, or the rows of a query.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
	private static final long serialVersionUID = 1L;
	private final transient DynamicObjectType type;

	public DynamicObjectCollection(DynamicObjectType type) {
		this.type = type;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(type);
		add(row);
		return row;
	}
}
