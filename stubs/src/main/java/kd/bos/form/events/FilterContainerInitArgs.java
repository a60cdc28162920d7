// Stand-in for the host (kd.bos): fired on list plug-ins when the filter panel is built.
package kd.bos.form.events;

import kd.bos.form.control.events.FilterContainerInitEvent;

public class FilterContainerInitArgs {
	private final FilterContainerInitEvent filterContainerInitEvent;

	public FilterContainerInitArgs(FilterContainerInitEvent filterContainerInitEvent) {
		this.filterContainerInitEvent = filterContainerInitEvent;
	}

	public FilterContainerInitEvent getFilterContainerInitEvent() {
		return filterContainerInitEvent;
	}
}
