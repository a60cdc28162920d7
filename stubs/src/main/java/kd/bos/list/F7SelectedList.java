// Stand-in for the host (kd.bos): the selected-rows panel of a lookup form.
package kd.bos.list;

import kd.bos.form.control.Control;
import kd.bos.list.events.F7SelectedListRemoveListener;

public class F7SelectedList extends Control {
	public void addF7SelectedListRemoveAllListener(F7SelectedListRemoveListener l) {
		getListeners().add(l);
	}

	public void addF7SelectedListRemoveListener(F7SelectedListRemoveListener l) {
		getListeners().add(l);
	}
}
