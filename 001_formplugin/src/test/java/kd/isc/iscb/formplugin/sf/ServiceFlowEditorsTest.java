/*
 * Opens the service-flow node editors on flow 8301 from sf-seed.json, with the parameters the
 * designer would pass, and checks the data they return as printed return: lines. The last test
 * compares two releases in the released-flow list. has asserts that some output line matches and
 * prints the whole output on failure.
 */
package kd.isc.iscb.formplugin.sf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

import kd.isc.iscb.formplugin.Runs;
import kd.isc.iscb.util.script.Script;

/** The service-flow node editors opened as the designer opens them, and the released-flow list (examples/sf-seed.json). */
class ServiceFlowEditorsTest {
	static final String SEED = "../examples/sf-seed.json";
	/**
	 * An editable bill-splitting editor titled 拆单 for flow 8301.
	 */
	static final String BILL_SPLITTING = "open isc_sf_bill_splitting title=拆单 editable=true flow=8301";

	static List<String> run(String... actions) {
		return Runs.runWith(SEED, actions);
	}

	static void has(List<String> out, Predicate<String> line) {
		assertTrue(out.stream().anyMatch(line), out::toString);
	}

	@Test
	void billSplittingNodeTakesEntryFieldsOfTheSourceSchema() {
		// The first returndata, with no source set, is refused with the fill-source tip. The
		// second returns the checked qty and price as items.qty and items.price under entryKey
		// items.
		List<String> out = run(BILL_SPLITTING, "op returndata", "set source order", "set target orders", "entry entryentity 0 desc d",
				"cell entryentity field 0 double", "node tv_fields qty check", "node tv_fields price check", "click btnok", "op returndata");
		assertTrue(out.contains("tip: 请填写源对象变量。"), out::toString);
		assertTrue(out.contains("combo target: orders=拆分后的订单(orders)"), out::toString);
		assertTrue(out.contains("tree tv_fields: 销售订单(sal_order) [items 订单明细(items) [qty 数量(qty), price 单价(price)]]"), out::toString);
		has(out, l -> l.startsWith("return: {entryentity=[{field=items.qty, desc=数量(qty)}, {field=items.price, desc=单价(price)}]")
				&& l.contains("target_desc=拆分后的订单, source_desc=订单, entryKey=items, source=order"));
		// A return that passes the checks closes the editor.
		assertTrue(out.contains("close isc_sf_bill_splitting"), out::toString);
	}

	@Test
	void dataFlowInvokeNodeTakesTheDataFlowsParameters() {
		// Row 0's param_expr is filled from the variable selector's close data, and row 1 gets the
		// literal 100. The wait_for_on_failed script is typed and returned before btnok.
		List<String> out = run("open isc_sf_data_flow_invoke title=同步订单 editable=true flow=8301", "set data_flow sync#订单同步",
				"cell params param_expr 0", "click param_expr", "close {\"key\": \"param_expr\", \"full_number\": \"order.billno\"}",
				"entry params 1 param_value 100", "click wait_for_on_failed", "type script return true;", "op return_script", "op btnok");
		assertTrue(out.contains("combo state_var: state#状态=状态(state)"), out::toString);
		assertTrue(out.contains("open isc_sf_var_selector Modal \"选择变量\" {flow=8301, key=param_expr}"), out::toString);
		has(out, l -> l.startsWith("return: {data_flow=sync#订单同步") && l.contains("wait_for_on_failed=return true;")
				&& l.contains("params=[{param_value=null, param_title=单号, id=billno, param_expr=order.billno, param_name=billno, param_type=string}, "
						+ "{param_value=100, param_title=金额, id=amount, param_expr=null, param_name=amount, param_type=decimal}]"));
	}

	@Test
	void scriptNodeReturnsItsScriptWithATitle() {
		// The Java text holds a backslash followed by n, not a newline; the returned script is
		// expected with a real newline in its place.
		String script = "var total = price_calc(2, 50);\\nreturn total;";
		List<String> out = run("open isc_sf_script_node editable=true flow=8301", "type editor.script " + script, "op get_script_data", "set title 计算",
				"op get_script_data");
		assertTrue(out.contains("tip: 请填写标题。"), out::toString);
		// The init data sent to the editor lists flow variables and resources as context, and
		// offers each dependent function with its parameter list.
		has(out, l -> l.startsWith("data editor: {\"cmd\":\"init\",\"context_variables\":[\"order\",\"orders\",\"state\",\"sync\",\"price_calc\",\"stock_query\",\"ext_rate\"]")
				&& l.contains("{\"text\":\"price_calc(qty,price); // 依赖资源 - 价格计算（PRICE_CALC）\"") && l.contains("\"group\":\"order.\"")
				&& l.contains("{\"text\":\"stock_query(material,warehouse); // 依赖资源 - 库存查询（STOCK_QUERY）\"")
				&& l.contains("{\"text\":\"ext_rate(currency); // 依赖资源 - 汇率查询（EXT_RATE）\""));
		// size() - 2 skips the one line that follows the return.
		String returned = out.get(out.size() - 2);
		assertTrue(returned.startsWith("return: ") && returned.endsWith(", script=" + script.replace("\\n", "\n") + "}"), returned);
		// Compiling the expected text fails the test with an exception if it is not a valid
		// script.
		Script.compile(script.replace("\\n", "\n"));
	}

	@Test
	void twoReleasesAreComparedOlderFirst() {
		// Selecting 8602 before 8601 still puts 8601 as A. A single selected row gets the
		// choose-two tip.
		List<String> out = run("list isc_service_flow_r", "select 8602 8601", "op diff_comp", "close", "select 8601", "op diff_comp");
		String diff = out.stream().filter(l -> l.startsWith("open isc_diff_comp Modal {A={id=8601,")).findFirst().orElseThrow();
		assertTrue(diff.contains("B={id=8602,") && diff.contains("define_json_tag={\"nodes\":[{\"id\":\"split\"") && diff.endsWith("entity=isc_service_flow_r}"), diff);
		assertEquals("tip: 请选择两条记录。", out.get(out.size() - 1));
	}
}
