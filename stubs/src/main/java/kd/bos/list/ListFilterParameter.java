// Stand-in for the host (kd.bos): the conditions a list is opened with.
package kd.bos.list;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
	private final List<QFilter> filters;

	ListFilterParameter(List<QFilter> filters) {
		this.filters = filters;
	}

	public void setFilter(QFilter filter) {
		filters.clear();
		filters.add(filter);
	}

	public void setQFilters(List<QFilter> qFilters) {
		filters.clear();
		filters.addAll(qFilters);
	}
}
