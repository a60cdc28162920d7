// Stand-in for the host (kd.bos): the rows of an entry, or the rows of a query.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
	private static final long serialVersionUID = 1L;
	private final transient DynamicObjectType type;
	private final transient DynamicObject parent;

	public DynamicObjectCollection() {
		this(null, null);
	}

	public DynamicObjectCollection(DynamicObjectType type, DynamicObject parent) {
		this.type = type;
		this.parent = parent;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public DynamicObject getParent() {
		return parent;
	}

	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(type);
		add(row);
		return row;
	}
}
