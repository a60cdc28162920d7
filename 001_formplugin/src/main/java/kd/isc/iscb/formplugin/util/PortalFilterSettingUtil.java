/*
 * Hides filter fields on list pages: a properties file maps a list entity id to a comma-separated
 * list of field names to drop from that list's common filter.
 */
package kd.isc.iscb.formplugin.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import kd.bos.form.control.Control;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 门户列表的过滤设置：隐藏 portal_filter_setting.properties 为该列表实体列出的过滤字段。
 */
public class PortalFilterSettingUtil {
	private static final Properties SETTING = new Properties();

	static {
		// Read once when the class initialises; a missing file leaves the settings empty, while a
		// read error fails class initialisation.
		try (InputStream in = PortalFilterSettingUtil.class.getResourceAsStream("portal_filter_setting.properties")) {
			if (in != null) {
				SETTING.load(in);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void hiddenFilter(FilterContainerInitArgs args) {
		Control container = (Control) args.getFilterContainerInitEvent().getSource();
		List<String> hidden = Arrays.asList(StringUtil.split(SETTING.getProperty(container.getView().getEntityId()), ','));
		// E.g. a value "state,api" removes the state and api columns and keeps the others in their
		// order.
		args.getFilterContainerInitEvent().getCommonFilterColumns().removeIf(c -> hidden.contains(c.getFieldName()));
	}
}
