// Stand-in for the host (kd.bos): the type of a main entity (a bill or basedata).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

public class MainEntityType extends DynamicObjectType {
	private String displayName;
	private boolean textPk;

	public MainEntityType(String name) {
		super(name);
	}

	/** The entity's name for users (entities.json "name"), else its key. */
	public LocaleString getDisplayName() {
		return new LocaleString(displayName == null ? getName() : displayName);
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/** Whether the records' pks are text (entities.json "pk": "text"), not numbers. */
	public boolean isTextPk() {
		return textPk;
	}

	public void setTextPk(boolean textPk) {
		this.textPk = textPk;
	}

	@Override
	public DynamicProperty getProperty(String name) {
		return (DynamicProperty) super.getProperty(name);
	}

	/** The fields of the entity (not its entries), by name. */
	public Map<String, IDataEntityProperty> getAllFields() {
		Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
		for (IDataEntityProperty p : getProperties()) {
			if (!(p instanceof EntryProp)) {
				fields.put(p.getName(), p);
			}
		}
		return fields;
	}

	/** A copy with the same properties, to which more may be registered. */
	@Override
	public Object clone() throws CloneNotSupportedException {
		MainEntityType t = new MainEntityType(getName());
		t.setAlias(getAlias());
		t.getProperties().addAll(getProperties());
		return t;
	}

	public void registerSimpleProperty(FieldProp p) {
		addProperty(p);
	}
}
