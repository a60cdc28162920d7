/*
 * Attaches the list to its filtercontainerap panel and hands each panel initialisation to
 * PortalFilterSettingUtil.hiddenFilter along with the init arguments. The setFilter override and
 * the event-typed filterContainerInit overload add no behaviour of their own.
 */
package kd.isc.iscb.formplugin.msg;

import java.util.EventObject;

import kd.bos.filter.FilterContainer;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.isc.iscb.formplugin.util.PortalFilterSettingUtil;
import kd.isc.iscb.platform.core.sf.Const;

public class MessageTaskMonitorListPlugin extends AbstractListPlugin implements Const, FilterContainerInitListener {

	@Override
	public void setFilter(SetFilterEvent e) {

	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 监听filtercontainerap控件的filterContainerInit事件
		FilterContainer filterContainer = getControl("filtercontainerap");
		// The null check lets the plugin run on list layouts without a filtercontainerap control;
		// in that case no listener is registered.
		if(null != filterContainer) {
			filterContainer.addFilterContainerInitListener(this);
		}
	}

	/**
	 *  filtercontainer初始化事件触发，进行隐藏不需要的过滤项
	 */
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		// The base handling runs first, so hiddenFilter receives the arguments after the default
		// setup.
		super.filterContainerInit(args);
		PortalFilterSettingUtil.hiddenFilter(args);
	}

	@Override
	public void filterContainerInit(FilterContainerInitEvent filterContainerInitEvent) {

	}
}
