// Stand-in for the host (kd.bos): a form's control tree: one field edit a field of the form's model, in field order.
package kd.bos.form;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.container.FormRoot;
import kd.bos.form.field.FieldEdit;
import kd.bos.host.Host;

public class FormMetadataCache {
	public static FormRoot getRootControl(String formId) {
		FormRoot root = new FormRoot();
		root.setKey(formId);
		for (IDataEntityProperty p : Host.meta().formType(formId, Host.meta().form(formId).getString("entity")).getProperties()) {
			if (!(p instanceof EntryProp)) {
				FieldEdit edit = new FieldEdit();
				edit.setKey(p.getName());
				root.getItems().add(edit);
			}
		}
		return root;
	}
}
