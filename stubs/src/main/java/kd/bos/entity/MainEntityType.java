// Stand-in for the host (kd.bos): the type of a main entity (a bill or basedata).
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
	public MainEntityType(String name) {
		super(name);
	}
}
