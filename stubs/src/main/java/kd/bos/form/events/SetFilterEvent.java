// Stand-in for the host (kd.bos): fired on list plug-ins to gather the list's conditions.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent {
	private List<QFilter> customQFilters = new ArrayList<>();

	public List<QFilter> getCustomQFilters() {
		return customQFilters;
	}

	public List<QFilter> getQFilters() {
		return customQFilters;
	}

	public void setCustomQFilters(List<QFilter> customQFilters) {
		this.customQFilters = customQFilters;
	}

	public void addCustomQFilter(QFilter filter) {
		customQFilters.add(filter);
	}
}
