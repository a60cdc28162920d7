// Stand-in for the host (kd.bos): a click on rows of a list.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.BillList;

public class ListRowClickEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public ListRowClickEvent(Object source) {
		super(source);
	}

	/** The rows selected in the list. */
	public ListSelectedRowCollection getListSelectedRowCollection() {
		return ((BillList) getSource()).getSelectedRows();
	}
}
