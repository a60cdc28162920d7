// Stand-in for the host (kd.bos): a list's filter panel.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitListener;

public class FilterContainer extends Control {
	private final List<FilterContainerInitListener> initListeners = new ArrayList<>();

	public void addFilterContainerInitListener(FilterContainerInitListener l) {
		initListeners.add(l);
	}

	public List<FilterContainerInitListener> getFilterContainerInitListeners() {
		return initListeners;
	}
}
