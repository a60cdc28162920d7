// Stand-in for the host (kd.bos): the grid of a list: its entity, selected rows and focused row.
// In a form (a lookup page) it shows the rows of the entity it is switched to.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.events.SetFilterListener;
import kd.bos.host.Host;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.list.ListView;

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

	public void setBillFormId(String billFormId) {
		this.entityId = billFormId;
	}

	/** Switches the list to the entity and shows its rows; the selection stays. */
	public void changeBillFormId(String billFormId) {
		setBillFormId(billFormId);
		refresh();
	}

	public void refresh() {
		if (getView() instanceof ListView) {
			Host.refresh((ListView) getView());
		} else {
			// a plug-in that hands in its own data provider gives the rows
			BeforeCreateListDataProviderArgs a = new BeforeCreateListDataProviderArgs(this);
			for (Object l : new ArrayList<>(getListeners())) {
				if (l instanceof CreateListDataProviderListener) {
					((CreateListDataProviderListener) l).createListDataProvider(a);
				}
			}
			Host.show(this, entityId, new ArrayList<>(), a.getListDataProvider());
		}
	}

	/** Whether a plug-in hands the list its own data provider. */
	public boolean hasDataProvider() {
		return getListeners().stream().anyMatch(l -> l instanceof CreateListDataProviderListener);
	}

	public void addCreateListDataProviderListener(CreateListDataProviderListener l) {
		if (!getListeners().contains(l)) {
			getListeners().add(l);
		}
	}

	public void addPagerClickListener(PagerClickListener l) {
		getListeners().add(l);
	}

	public ListSelectedRowCollection getSelectedRows() {
		return selectedRows;
	}

	public void setSelectedRows(ListSelectedRowCollection selectedRows) {
		this.selectedRows = selectedRows;
	}

	/** The user ticks the rows (the first is the focused one); the row-click listeners hear it. */
	public void selectRows(ListSelectedRowCollection rows) {
		selectedRows = rows;
		currentSelectedRowInfo = rows.isEmpty() ? null : rows.get(0);
		List<Object> listeners = new ArrayList<>(getListeners());
		if (getView() instanceof ListView) {
			// a list's plug-ins hear its row clicks
			listeners.addAll(((ListView) getView()).getPlugins());
		}
		for (Object l : listeners) {
			if (l instanceof ListRowClickListener) {
				((ListRowClickListener) l).listRowClick(new ListRowClickEvent(this));
			}
		}
	}

	public void clearSelection() {
		selectedRows.clear();
	}

	/** Takes the row with this pk off the selection, as the selected-rows panel did. */
	public void restoreSelection(String pk) {
		selectedRows.removeIf(r -> pk.equals(String.valueOf(r.getPrimaryKeyValue())));
	}

	public void setSelectedAll(boolean selectedAll) {
	}

	public void addListRowClickListener(ListRowClickListener l) {
		getListeners().add(l);
	}

	public void addSetFilterListener(SetFilterListener l) {
		getListeners().add(l);
	}

	public ListSelectedRow getCurrentSelectedRowInfo() {
		return currentSelectedRowInfo;
	}

	public void setCurrentSelectedRowInfo(ListSelectedRow row) {
		this.currentSelectedRowInfo = row;
	}
}
