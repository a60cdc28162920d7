// Stand-in for the host (kd.bos): the edit control of a field.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
	private String fieldKey;

	public String getFieldKey() {
		return fieldKey == null ? getKey() : fieldKey;
	}

	public void setFieldKey(String fieldKey) {
		this.fieldKey = fieldKey;
	}

	/** The field's property: of the form's model, or of one of its entries. */
	public IDataEntityProperty getProperty() {
		IDataEntityProperty p = getView().getModel().getProperty(getFieldKey());
		for (IDataEntityProperty e : getView().getModel().getDataEntityType().getProperties()) {
			if (p == null && e instanceof EntryProp) {
				p = ((EntryProp) e).getItemType().getProperty(getFieldKey());
			}
		}
		return p;
	}
}
