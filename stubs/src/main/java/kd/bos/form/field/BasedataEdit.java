// Stand-in for the host (kd.bos): the edit control of a basedata field; a click (runner action `click KEY`)
// opens its lookup list, which its before-F7 listeners may limit, and the row it returns sets the field.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.function.Consumer;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends FieldEdit {
	public void addBeforeF7ViewDetailListener(Consumer<BeforeF7ViewDetailEvent> listener) {
		getListeners().add(listener);
	}

	public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
		getListeners().add(listener);
	}

	/** The user opens the field's lookup list. */
	public void showLookup() {
		IFormView view = getView();
		String key = getFieldKey();
		ListShowParameter p = new ListShowParameter();
		p.setBillFormId(((BasedataProp) getProperty()).getBaseEntityId());
		p.setFormId("bos_listf7");
		p.setLookUp(true);
		p.getOpenStyle().setShowType(ShowType.Modal);
		BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, getProperty(), p);
		for (Object l : new ArrayList<>(getListeners())) {
			if (l instanceof BeforeF7SelectListener) {
				((BeforeF7SelectListener) l).beforeF7Select(e);
			}
		}
		p.setCloseCallBack(new CloseCallBack(new AbstractFormPlugin() {
			@Override
			public void closedCallBack(ClosedCallBackEvent evt) {
				if (evt.getReturnData() instanceof ListSelectedRowCollection && !((ListSelectedRowCollection) evt.getReturnData()).isEmpty()) {
					view.getModel().setValue(key, ((ListSelectedRowCollection) evt.getReturnData()).get(0).getPrimaryKeyValue());
				}
			}
		}, key));
		view.showForm(p);
	}
}
