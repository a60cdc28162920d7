// Stand-in for the host (kd.bos): the type of a DynamicObject (an entity, an entry, or a query row).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
	private String name;
	private String alias;
	private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

	public DynamicObjectType() {
	}

	public DynamicObjectType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The table that stores this type. */
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public DataEntityPropertyCollection getProperties() {
		return properties;
	}

	public IDataEntityProperty getProperty(String name) {
		return properties.get(name);
	}

	public void addProperty(IDataEntityProperty p) {
		properties.add(p);
	}

	@Override
	public String toString() {
		return name;
	}
}
