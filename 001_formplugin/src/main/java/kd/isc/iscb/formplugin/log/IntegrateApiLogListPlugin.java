/*
 * Configures an API log list that adds no query filter of its own in setFilter. registerListener
 * hooks the plugin to the "filtercontainerap" filter container, and when the filter container
 * initialises, PortalFilterSettingUtil.hiddenFilter adjusts its filter settings.
 */
package kd.isc.iscb.formplugin.log;

import java.util.EventObject;

import kd.bos.filter.FilterContainer;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.isc.iscb.formplugin.util.PortalFilterSettingUtil;
import kd.isc.iscb.platform.core.sf.Const;

public class IntegrateApiLogListPlugin extends AbstractListPlugin implements Const, FilterContainerInitListener {

	@Override
	public void setFilter(SetFilterEvent e) {
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		FilterContainer filterContainer = this.getControl("filtercontainerap");
		// The listener is attached only when the form actually contains that filter container
		// control.
		if (null != filterContainer) {
			filterContainer.addFilterContainerInitListener(this);
		}

	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		PortalFilterSettingUtil.hiddenFilter(args);
	}

	@Override
	public void filterContainerInit(FilterContainerInitEvent filterContainerInitEvent) {

	}
}
