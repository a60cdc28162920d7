// Stand-in for the host (kd.bos): the grid of a list: its entity, selected rows and focused row.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
	private String entityId;
	private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
	private ListSelectedRow currentSelectedRowInfo;

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public String getBillFormId() {
		return entityId;
	}

	public ListSelectedRowCollection getSelectedRows() {
		return selectedRows;
	}

	public void setSelectedRows(ListSelectedRowCollection selectedRows) {
		this.selectedRows = selectedRows;
	}

	public ListSelectedRow getCurrentSelectedRowInfo() {
		return currentSelectedRowInfo;
	}

	public void setCurrentSelectedRowInfo(ListSelectedRow row) {
		this.currentSelectedRowInfo = row;
	}
}
