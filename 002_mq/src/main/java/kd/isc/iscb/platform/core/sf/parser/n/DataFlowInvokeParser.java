/*
 * Joins and splits the combo value of a data flow invoke node, written as alias#desc, and reads
 * the alias from a node's data_flow value.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.Map;

import kd.isc.iscb.util.dt.D;

/**
 * 数据流调用节点的定义：下拉值为“别名#描述”（无描述时只有别名）。
 */
public class DataFlowInvokeParser {
	private static final char SEPARATOR = '#';

	public static String concatComboValue(String name, String desc) {
		// A null desc gives just the name: ("sync", null) gives sync, and ("sync", "daily") gives
		// sync#daily.
		return desc == null ? name : name + SEPARATOR + desc;
	}

	public static String getAlias(String comboValue) {
		if (comboValue == null) {
			return null;
		}
		int i = comboValue.indexOf(SEPARATOR);
		// Splits at the first '#', so a#b#c has alias a and desc b#c. A value with no '#' is all
		// alias.
		return i < 0 ? comboValue : comboValue.substring(0, i);
	}

	public static String getDesc(String comboValue) {
		int i = comboValue == null ? -1 : comboValue.indexOf(SEPARATOR);
		// A null value or one with no '#' gives a null desc.
		return i < 0 ? null : comboValue.substring(i + 1);
	}

	/** The alias of the data flow that the node's values name (data_flow). */
	public static String getDataFlowAlias(Map<String, Object> node) {
		return getAlias(D.s(node.get("data_flow")));
	}
}
