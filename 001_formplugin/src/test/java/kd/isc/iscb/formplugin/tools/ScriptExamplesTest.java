/*
 * Checks the preset update of the script example list. The operation imports classpath files
 * through a job. When a job for it is already running, the list reopens that job's progress
 * instead of starting another.
 */
package kd.isc.iscb.formplugin.tools;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.isc.iscb.formplugin.Runs;

/** The script examples list (tools/scriptexample/ScriptExampleManageListPlugin). */
class ScriptExamplesTest {
	@Test
	void presetExamplesComeFromTheClasspathThroughAJob() {
		// The update runs twice, with the progress form closed each time, and the list still shows
		// five rows. The link on number 900001 then opens that record.
		List<String> out = Runs.run("list isc_script_example", "op updatepresetscript", "close", "op updatepresetscript", "close", "show isc_script_example", "list isc_script_example", "link number 900001");
		assertTrue(out.contains("success: 更新预置脚本片段模板：SUCCESS 100% 导入 5 个文件，5 条资源。"), out::toString);
		assertTrue(out.contains("rows: 5"), out::toString);
		assertTrue(out.stream().anyMatch(l -> l.startsWith("  {id=900003, number=SE-parse_xml, name=解析 XML")), out::toString);
		assertTrue(out.contains("open isc_script_example pk=900001 Modal {}"), out::toString);
	}

	@Test
	void aRunningImportIsReopenedNotStartedAgain() {
		Runs.run();
		// A RUNNING job at 40 % is seeded onto a freshly loaded store. The update shows its
		// progress and state, and no rows are imported.
		Host.seed(JSON.parseObject("{isc_job_inst: [{id: 77, owner_id: 1135005960, title: '更新预置脚本片段模板', state: 'RUNNING', progress: 40}]}"));
		List<String> out = Runner.run("list isc_script_example", "op updatepresetscript", "show isc_script_example");
		assertTrue(out.contains("open isc_job_progress Modal \"更新预置脚本片段模板\" {job_id=77}"), out::toString);
		assertTrue(out.contains("tip: 更新预置脚本片段模板：RUNNING 40% null"), out::toString);
		assertFalse(out.contains("rows: 5"), out::toString);
	}
}
