/*
 * Drives the service-flow editors through the shared run helper and checks the rules they rest on.
 * The field picker opens with the fields already in the grid checked, and each field fills only
 * one grid row. A released node reads its values from the release. A loop block's script tips take
 * their variables from the flow definition the designer cached. Each test passes runner actions to
 * run and asserts on the output lines that come back.
 */
package kd.isc.iscb.formplugin.sf;

import static kd.isc.iscb.formplugin.sf.ServiceFlowEditorsTest.BILL_SPLITTING;
import static kd.isc.iscb.formplugin.sf.ServiceFlowEditorsTest.has;
import static kd.isc.iscb.formplugin.sf.ServiceFlowEditorsTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;

/** The rules the service-flow editors rest on. */
class ServiceFlowRulesTest {
	@Test
	void pickedFieldsArePrecheckedAndAFieldTakesOneRow() {
		// The picker opens twice on grid row 0. The first time, a search narrows the tree and qty
		// and price are checked. The second time price is checked again, and the model still ends
		// with exactly one row per field.
		List<String> out = run(BILL_SPLITTING, "set source order", "set target orders", "entry entryentity 0 desc d", "cell entryentity field 0 double",
				"type searchfield 单价", "type searchfield", "node tv_fields qty check", "node tv_fields price check",
				"click btnok", "cell entryentity field 0 double", "node tv_fields price check", "click btnok", "dump");
		// The tree line asserted is the one filtered by the price search, which keeps only the
		// branch that leads to that field.
		assertTrue(out.contains("tree tv_fields: 销售订单(sal_order) [items 订单明细(items) [price 单价(price)]]"), out::toString);
		// The same checked list appears twice, and the reopened picker starts with qty and price
		// already checked.
		assertEquals(2, Collections.frequency(out, "checked tv_fields: [items.qty, items.price]"), out::toString);
		has(out, l -> l.startsWith("model: ") && l.contains("entryentity=[{id=0, field=items.qty, desc=数量(qty)}, {id=0, field=items.price, desc=单价(price)}]"));
		BillSplittingEditorFormPlugin plugin = new BillSplittingEditorFormPlugin();
		// getEntryKey returns the entry prefix that the dotted paths share. Paths from two entries
		// raise the single-entry message, and a path with no dot also raises.
		assertEquals("items", plugin.getEntryKey(List.of("items.qty", "items.price")));
		assertEquals("设置的分单字段只能来自同一个分录。", assertThrows(KDBizException.class, () -> plugin.getEntryKey(List.of("items.qty", "lines.amt"))).getMessage());
		assertThrows(KDBizException.class, () -> plugin.getEntryKey(List.of("qty")));
	}

	@Test
	void releasedNodesAreReadThroughTheRelease() {
		// Both forms open on release 8601. Returning the bill-splitting node closes it, and a
		// double click on a released node's field cell opens no field picker.
		List<String> out = run("open isc_sf_bill_splitting released_id=8601 source=order source_desc=订单 target=orders target_desc=拆分后的订单",
				"cell entryentity field 0 double", "op returndata",
				"open isc_sf_data_flow_invoke released_id=8601 proc_inst_id=8701 id=sync data_flow=sync#订单同步", "click view_data_flow");
		assertTrue(out.contains("combo source: order=订单(order)"), out::toString);
		assertTrue(out.contains("close isc_sf_bill_splitting") && out.stream().noneMatch(l -> l.startsWith("open isc_sf_selectfield")), out::toString);
		assertTrue(out.contains("open iscx_data_flow_trigger pk=8401 Modal {}"), out::toString);
		// the node's values bound on opening are no user change: the released node opens without an error
		assertTrue(out.stream().noneMatch(l -> l.startsWith("error: ")), out::toString);
	}

	@Test
	void aLoopBlocksTipsComeFromTheDesignersDefinition() {
		// The cached definition holds a loop block. Its input, its comma-separated output with an
		// empty item between the commas, and its loop_var feed the context variables.
		List<String> out = run("open isc_service_flow_editor flow=8301 editable=true",
				"cache flow_define {\"nodes\": [{\"id\": \"n1\", \"nodes\": [{\"id\": \"loop\", \"input\": \"order\", \"output\": \"total,,count\", \"loop_var\": \"item\"}]}]}",
				"open isc_sf_canvas parent=top", "open isc_sf_script_node parent=top editable=true flow=8301 is_loop_block=true loop_block_id=loop");
		// The expected order is the input, then the non-empty outputs total and count, then the
		// loop variable, then further names.
		has(out, l -> l.startsWith("data editor: {\"cmd\":\"init\",\"context_variables\":[\"order\",\"total\",\"count\",\"item\",\"sync\",\"price_calc\","));
	}
}
