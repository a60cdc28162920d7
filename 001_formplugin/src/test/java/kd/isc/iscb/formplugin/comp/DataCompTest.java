/*
 * Runs data comparison schemes from the isc_data_comp list and checks the notice text and the
 * execution records each run leaves. rows() keeps only the output lines that name a data_comp,
 * which are the execution records. The first test runs two seeded schemes and opens the result
 * list of one. The second seeds two more schemes whose queries use inline VALUES tables: one has
 * keys missing on each side, the other has no key column at all.
 */
package kd.isc.iscb.formplugin.comp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.isc.iscb.formplugin.Runs;

/** The data comparison list isc_data_comp (comp/DataCompListPlugin, util/CompareUtil). */
class DataCompTest {
	/**
	 * Relative to the module directory. ContentSearchTest uses the same seed file.
	 */
	private static final String SEED = "../examples/app-comp-search-seed.json";

	/**
	 * Record lines from the output, for example "data_comp=4301, state=..., diff_count=1".
	 */
	private static List<String> rows(List<String> out) {
		return out.stream().filter(l -> l.contains("data_comp=")).toList();
	}

	@Test
	void schemesRunAndTheirExecutionRecordsHoldTheOutcome() {
		// The list stays open across each "close", so the later selections act on the list.
		// comp_result opens the records filtered to scheme 4301.
		List<String> out = Runs.runWith(SEED, "list isc_data_comp", "select 4301", "op exec_comp", "close", "select 4302", "op exec_comp", "close",
				"select 4301", "op comp_result");
		assertTrue(out.contains("success: 数据比对：通知与消息的状态：SUCCESS 100% 源 2 行，目标 2 行，差异 1 处。"), out::toString);
		assertTrue(out.contains("filter: data_comp = 4301"), out::toString);
		List<String> exe = rows(out);
		// Only one record is shown because the result view is filtered to scheme 4301.
		assertEquals(1, exe.size(), out::toString);
		assertTrue(exe.get(0).contains("state=DIFFERENT, detail=N-002：fstate 不同（B / C）, diff_count=1"), exe::toString);
		// Without the filter, the newest record is that of scheme 4302, which was run last and
		// found no difference.
		exe = rows(Runner.run("show isc_data_comp_exe"));
		assertTrue(exe.get(exe.size() - 1).contains("data_comp=4302, state=SAME, diff_count=0"), exe::toString);
	}

	@Test
	void missingRowsBothWaysNumbersByValueAndAFailedSide() {
		Runs.runWith(SEED);
		// Worked case for 4310: key 1 has 1.50 against 1.5, equal by value, so it is not counted.
		// Key 2 exists only in the source and key 3 only in the target, which gives diff_count=2.
		Host.seed(JSON.parseObject("{isc_data_comp: [{id: 4310, name: 'gaps', source_link: 4001, target_link: 4001, key_field: 'k',"
				+ " source_sql: \"select * from (values (1, 1.50), (2, 2)) s(k, v)\", target_sql: \"select * from (values (1, 1.5), (3, 3)) t(k, v)\"},"
				+ " {id: 4311, name: 'no key', source_link: 4001, target_link: 4001, key_field: 'id', source_sql: 'select 1 as k', target_sql: 'select 1 as k'}]}"));
		List<String> out = Runner.run("list isc_data_comp", "select 4310", "op exec_comp", "close", "select 4311", "op exec_comp", "close", "show isc_data_comp_exe");
		List<String> exe = rows(out);
		// The detail holds one line per missing key, each giving the side that lacks it.
		assertTrue(exe.get(0).contains("state=DIFFERENT, detail=2：目标没有\n3：源没有, diff_count=2"), exe::toString);
		assertTrue(exe.get(1).contains("state=FAILED, detail=查询结果没有主键列 id：source"), exe::toString);
		assertTrue(out.contains("tip: 数据比对：no key：FAILED 100% 查询结果没有主键列 id：source"), out::toString);
	}
}
