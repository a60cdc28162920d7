// Stand-in for the host (kd.bos): opens the list of an entity.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

public class ListShowParameter extends FormShowParameter {
	private String billFormId;
	private final List<QFilter> filters = new ArrayList<>();
	private boolean lookUp;
	private boolean multiSelect = true;

	public String getBillFormId() {
		return billFormId;
	}

	public void setBillFormId(String billFormId) {
		this.billFormId = billFormId;
	}

	/** The list's own conditions, beside those its plug-ins add. */
	public List<QFilter> getFilters() {
		return filters;
	}

	/** A lookup (F7) list: op returndata hands the selected rows back to the form that opened it. */
	public boolean isLookUp() {
		return lookUp;
	}

	public void setLookUp(boolean lookUp) {
		this.lookUp = lookUp;
	}

	public boolean isMultiSelect() {
		return multiSelect;
	}

	public void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
	}

	public void setShowTitle(boolean showTitle) {
	}

	public void setF7Style(int f7Style) {
	}

	public void setHasRight(boolean hasRight) {
	}

	public void setShowFilter(boolean showFilter) {
	}

	public void setShowQuickFilter(boolean showQuickFilter) {
	}

	public ListFilterParameter getListFilterParameter() {
		return new ListFilterParameter(filters);
	}
}
