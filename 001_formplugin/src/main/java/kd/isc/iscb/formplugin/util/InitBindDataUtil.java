package kd.isc.iscb.formplugin.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboItem;
import kd.isc.iscb.platform.core.factory.FactoryManager;

/**
 * 下拉项的初始化。
 */
public class InitBindDataUtil {
	/** Items (caption name, value number) of the connection types whose factory is of the given kind. */
	public static List<ComboItem> getComboItems(DynamicObject[] connTypes, Class<?> factoryType) {
		List<ComboItem> items = new ArrayList<>();
		for (DynamicObject t : connTypes) {
			if (factoryType.isInstance(FactoryManager.find(t.getString("number")))) {
				items.add(new ComboItem(t.getString("name"), t.getString("number")));
			}
		}
		return items;
	}
}
