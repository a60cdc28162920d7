// Stand-in for the host (kd.bos): a list's filter panel.
package kd.bos.filter;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitListener;

public class FilterContainer extends Control {
	public void addFilterContainerInitListener(FilterContainerInitListener l) {
		getListeners().add(l);
	}
}
