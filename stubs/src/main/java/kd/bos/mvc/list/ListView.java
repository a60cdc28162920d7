// Stand-in for the host (kd.bos): a list the host shows: the rows of its entity, its selection.
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView {
	private List<DynamicObject> rows = List.of();
	private ControlFilters controlFilters = new ControlFilters();

	public ListView(ListShowParameter parameter, FormView parent) {
		super(parameter, parent, parameter.getBillFormId());
	}

	public String getBillFormId() {
		return getEntityId();
	}

	public BillList getBillList() {
		return getControl("billlistap");
	}

	public List<DynamicObject> getRows() {
		return rows;
	}

	public void setRows(List<DynamicObject> rows) {
		this.rows = rows;
	}

	public ControlFilters getControlFilters() {
		return controlFilters;
	}

	public void setControlFilters(ControlFilters controlFilters) {
		this.controlFilters = controlFilters;
	}
}
