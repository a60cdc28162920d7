/*
 * Checks the content search list: a keyword search replaces the current user's rows with the
 * resources that contain the keyword. Rows can then be opened and marked handled. found() reduces
 * each list row to "resource_number handled". The tests check the keyword limits, the type filter,
 * that another user's rows stay, and how a search job already running is shown, then cancelled and
 * restarted.
 */
package kd.isc.iscb.formplugin.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.isc.iscb.formplugin.Runs;

/** The content search list isc_content_search (hub/ContentSearchListPlugin) and its search job. */
class ContentSearchTest {
	private static final String SEED = "../examples/app-comp-search-seed.json";

	/**
	 * A list row looks like "  {... keyword=..., resource_number=S-INV, ... handled=false ...}"
	 * and becomes "S-INV false".
	 */
	private static List<String> found(List<String> out) {
		return out.stream().filter(l -> l.startsWith("  {") && l.contains("keyword=")).map(l -> l.replaceAll(".*resource_number=([^,]*),.*handled=(\\w+).*", "$1 $2")).toList();
	}

	@Test
	void aSearchReplacesTheUsersRowsWithTheResourcesThatHoldTheKeyword() {
		// The 31-character keyword is refused, since the limit is 30. The INVOICE search asks for
		// confirmation. The two found rows are opened by link and then marked handled together.
		List<String> out = Runs.runWith(SEED, "list isc_content_search", "search keyword=abcdefghijklmnopqrstuvwxyz12345", "search keyword=INVOICE", "confirm yes",
				"close", "link resource_number #1", "close", "link resource_number #2", "close", "select #1 #2", "op mark_done");
		// Before any search, the first row is the seeded S-ORD row, not yet handled.
		assertEquals("S-ORD false", found(out).get(0), out::toString);
		assertTrue(out.contains("tip: 关键词长度需小于等于30个字符"), out::toString);
		assertTrue(out.contains("success: 集成内容检索：SUCCESS 100% 找到 2 个资源。"), out::toString);
		// Each resource type opens its own form and its own way: the value conversion rule in a
		// modal, the script in a new tab.
		assertTrue(out.contains("open isc_value_conver_rule pk=4501 Modal {}") && out.contains("open isc_apic_script pk=4401 MainNewTabPage {}"), out::toString);
		assertEquals(List.of("VC-INV true", "S-INV true"), found(out).subList(found(out).size() - 2, found(out).size()));
		List<String> all = found(Runner.run("show isc_content_search"));
		// The other user's S-INV row stays unhandled after this user's search and mark_done.
		assertEquals(List.of("S-INV false", "VC-INV true", "S-INV true"), all.subList(all.size() - 3, all.size()), "the other user's row stays");
	}

	@Test
	void oneKeywordOnlyAndTheTypeFilterLimitsTheSearch() {
		// A comma counts as more than one value and is refused. With resource_type given, only the
		// script resource is found.
		List<String> out = Runs.runWith(SEED, "list isc_content_search", "search keyword=a,b", "search keyword=invoice resource_type=isc_apic_script",
				"confirm yes", "close");
		assertTrue(out.contains("tip: 关键词快速过滤只允许输入单个值"), out::toString);
		// subList(1, ...) skips the row printed by the opening list and keeps the rows after the
		// search.
		assertEquals(List.of("S-INV false"), found(out).subList(1, found(out).size()));
	}

	@Test
	void aRunningSearchIsCancelledAndRestartedOrReopened() {
		Runs.runWith(SEED);
		// A running search job, owned by user 1, stands in the way of a new search.
		Host.seed(JSON.parseObject("{isc_job_inst: [{id: 78, owner_id: 1, title: '集成内容检索', state: 'RUNNING'}]}"));
		// The first confirm opens the running job's progress. Answering no to the next prompt
		// leaves it running and gives the tip.
		List<String> out = Runner.run("list isc_content_search", "search keyword=invoice", "confirm yes", "confirm no", "close");
		assertTrue(out.contains("open isc_job_progress Modal \"集成内容检索\" {job_id=78}"), out::toString);
		assertTrue(out.contains("tip: 检索任务未结束，可再次查询查看任务进度。"), out::toString);
		// Answering yes to both prompts cancels job 78 and runs a new search, so row 78 no longer
		// appears in isc_job_inst.
		out = Runner.run("search keyword=invoice", "confirm yes", "confirm yes", "close", "show isc_job_inst");
		assertTrue(out.contains("success: 集成内容检索：SUCCESS 100% 找到 2 个资源。"), out::toString);
		assertTrue(out.stream().noneMatch(l -> l.startsWith("  {id=78,")), out::toString);
	}
}
