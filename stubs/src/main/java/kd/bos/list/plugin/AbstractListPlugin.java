// Stand-in for the host (kd.bos): the base of list plug-ins.
package kd.bos.list.plugin;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractListPlugin extends AbstractFormPlugin {
	public void setFilter(SetFilterEvent e) {
	}

	public void filterContainerInit(FilterContainerInitArgs args) {
	}

	public void billListHyperLinkClick(HyperLinkClickArgs args) {
	}

	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
	}
}
