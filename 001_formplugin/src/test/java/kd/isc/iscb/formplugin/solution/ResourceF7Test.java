/*
 * Plays the resource picker isc_resource_f7 through the runner on the packages seed. It checks
 * rows chosen under several category nodes, a search that filters by number or name, and the limit
 * on how many rows may be returned.
 */
package kd.isc.iscb.formplugin.solution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.isc.iscb.formplugin.Runs;

/** The resource picker isc_resource_f7 (ResourceF7FormPlugin). */
class ResourceF7Test {
	/**
	 * Every run starts from the packages seed file, whose path is resolved from the test's working
	 * directory.
	 */
	private static List<String> run(String... actions) {
		return Runs.runWith("../examples/packages-seed.json", actions);
	}

	@Test
	void picksRowsOfSeveralEntitiesAndReturnsThemWithTheirEntity() {
		// Rows picked under two category nodes are both kept, and the return pairs each id with
		// the entity of the node it was chosen under.
		List<String> out = run("open isc_res_packages pk=1301", "op choose_res", "node treeviewap isc_custom_function", "select 1201",
				"node treeviewap isc_mq_publisher", "type searchap 订单", "select 1221", "click btnok");
		assertTrue(out.stream().anyMatch(l -> l.startsWith("tree treeviewap: 资源类别 [isc_data_copy 集成方案, ") && l.contains(", isc_custom_function 自定义函数, ")), out::toString);
		assertTrue(out.contains("filter: number like '%订单%' or (name like '%订单%')"), out::toString);
		assertTrue(out.contains("return: [1201 isc_custom_function, 1221 isc_mq_publisher]"), out::toString);
		assertTrue(out.contains("close isc_resource_f7"), out::toString);
	}

	@Test
	void aSearchReplacesTheLastOneAndAnEmptyOneShowsAll() {
		List<String> out = run("open isc_resource_f7", "node treeviewap isc_custom_function", "type searchap FN-101", "type searchap FN-102", "type searchap");
		// After the echo of the second search come its filter and then its row count. The filter
		// names only FN-102, so the second search replaced the first instead of joining it.
		int second = out.indexOf("> type searchap FN-102");
		assertEquals(List.of("filter: number like '%FN-102%' or (name like '%FN-102%')", "rows: 1"), out.subList(second + 1, second + 3), out::toString);
		assertEquals("rows: 2", out.get(out.indexOf("> type searchap") + 1), out::toString);
	}

	@Test
	void moreRowsThanTheLimitAreNotReturned() {
		// With limit=1, selecting two rows brings the tip and no return line.
		List<String> out = run("open isc_resource_f7 limit=1", "node treeviewap isc_custom_function", "select 1201 1202", "click btnok");
		assertTrue(out.contains("tip: 选择行数不能大于1。"), out::toString);
		assertFalse(out.stream().anyMatch(l -> l.startsWith("return: ")), out::toString);
	}
}
