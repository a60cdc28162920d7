// Stand-in for the host (kd.bos): the base of list plug-ins.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.list.ListView;

public class AbstractListPlugin extends AbstractFormPlugin implements ListRowClickListener {
	public void setFilter(SetFilterEvent e) {
	}

	public void filterContainerInit(FilterContainerInitArgs args) {
	}

	public void billListHyperLinkClick(HyperLinkClickArgs args) {
	}

	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
	}

	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
	}

	/** What the user gave in the list's filter panel. */
	public ControlFilters getControlFilters() {
		return ((ListView) getView()).getControlFilters();
	}

	/** The pk of the list's focused row, or null. */
	public Object getFocusRowPkId() {
		BillList list = getControl("billlistap");
		return list.getCurrentSelectedRowInfo() == null ? null : list.getCurrentSelectedRowInfo().getPrimaryKeyValue();
	}

	/** The list's selected rows. */
	public ListSelectedRowCollection getSelectedRows() {
		return ((BillList) getControl("billlistap")).getSelectedRows();
	}
}
