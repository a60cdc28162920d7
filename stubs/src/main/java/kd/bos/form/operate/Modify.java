// Stand-in for the host (kd.bos): the modify operation; on a list, for its focused row.
package kd.bos.form.operate;

import kd.bos.entity.datamodel.ListSelectedRow;

public class Modify extends AbstractOperate {
	private ListSelectedRow listFocusRow;

	public ListSelectedRow getListFocusRow() {
		return listFocusRow;
	}

	public void setListFocusRow(ListSelectedRow listFocusRow) {
		this.listFocusRow = listFocusRow;
	}
}
