// Stand-in for the host (kd.bos): the filter panel being built: its common filter columns.
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final List<FilterColumn> commonFilterColumns = new ArrayList<>();

	public FilterContainerInitEvent(Object source) {
		super(source);
	}

	public List<FilterColumn> getCommonFilterColumns() {
		return commonFilterColumns;
	}
}
