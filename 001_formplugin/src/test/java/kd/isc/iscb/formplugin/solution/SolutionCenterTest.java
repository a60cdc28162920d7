/*
 * Tests the solution centre form against a local HTTP replacement of the cloud. The replacement is
 * started once for the class on a free port and reached through the isc.cloud.url system property.
 * Each test replays runner actions on the solution seed, then checks the output lines and the
 * records left in the host store, mostly isc_dts_solution_deploy bills. Some tests change the
 * cloud url or set the production flag isc.proc.env. The per-test cleanup resets both, so each
 * later test sees the shared server again.
 */
package kd.isc.iscb.formplugin.solution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.isc.iscb.formplugin.Runs;
import kd.isc.iscb.platform.core.imp.SolutionSyncCloudUtil;
import replacement.cloud.CloudServer;

/** The solution centre's jobs (seed examples/solution-seed.json) against the cloud replacement (examples/cloud-data.json). */
class SolutionCenterTest {
	/**
	 * Opens solution 7001 in view status; most tests start with it.
	 */
	private static final String OPEN = "open isc_solution_center pk=7001 status=VIEW";
	/**
	 * Shared by every test: it is started before the first and stopped after the last.
	 */
	private static CloudServer cloud;

	@BeforeAll
	static void startCloud() throws IOException {
		// Port 0 lets the server choose a free port, which getPort then reads back.
		cloud = CloudServer.start(0, JSON.parseObject(Files.readString(Path.of("../examples/cloud-data.json"))));
		System.setProperty("isc.cloud.url", "http://127.0.0.1:" + cloud.getPort());
	}

	@AfterAll
	static void stopCloud() {
		cloud.stop();
		System.clearProperty("isc.cloud.url");
	}

	@AfterEach
	void clearSettings() {
		// Undoes the production flag and any other cloud url a test set, so a failed assertion
		// cannot leak either setting into the next test.
		System.clearProperty("isc.proc.env");
		System.setProperty("isc.cloud.url", "http://127.0.0.1:" + cloud.getPort());
	}

	static List<String> run(String... actions) {
		return Runs.runWith("../examples/solution-seed.json", actions);
	}

	/**
	 * Loads every deploy bill in the store. Counts therefore include seeded bills as well as those
	 * a run saved.
	 */
	static List<DynamicObject> bills() {
		return Host.store().load("isc_dts_solution_deploy");
	}

	@Test
	void openingClearsTheNewMarkOnce() {
		// The solution is opened twice. The first opening shows the new label and then hides it,
		// and isnew is saved as "0".
		List<String> out = run(OPEN, "close", OPEN);
		assertTrue(out.contains("text label_new: 新"), out::toString);
		assertTrue(out.contains("visible false: label_new"), out::toString);
		assertEquals("0", Host.store().loadSingle("isc_solution_center", 7001).getString("isnew"));
		assertTrue(out.contains("visible true: flex_freemark") && out.contains("html html_detail: <p>订单从 MySQL 同步到 ERP。</p>"), out::toString);
		// the user has not liked it: the colour is grey; the cloud counts one like
		assertTrue(out.contains("metadata enjoy: {fc=#999}") && out.contains("text enjoy_num: 1"), out::toString);
	}

	@Test
	void deploySavesTheBillWithItsRowsAndADoneDeployGoesToTheHistory() {
		// Closing the deploy form with progress true and id 7001 reports a finished deploy, which
		// writes a history record with version 1-0-0.
		List<String> out = run(OPEN, "op deploy", "close {\"progress\": true, \"id\": 7001}");
		DynamicObject bill = bills().get(0);
		assertTrue(out.contains("open isc_dts_solution_deploy pk=" + bill.getPkValue() + " Modal \"部署解决方案\" {MUTEX_OBJ_ID=7001, entity=isc_solution_center_m}"), out::toString);
		assertEquals("解决方案(isc_solution_center_m)", bill.getString("res_type"));
		assertEquals(List.of("DS-ORDER", "DS-STOCK"), bill.getDynamicObjectCollection("main_entries").stream().map(r -> r.getString("number")).toList());
		// the solution's time of the resource and the local record's
		DynamicObject main = bill.getDynamicObjectCollection("main_entries").get(0);
		// Each Date's toString is cut to its first 19 characters: weekday, month, day and time,
		// for example "Wed May 01 10:00:00". This drops the zone and the year.
		assertEquals("Wed May 01 10:00:00 Mon Apr 01 09:00:00", String.valueOf(main.get("res_time")).substring(0, 19) + " " + String.valueOf(main.get("local_time")).substring(0, 19));
		DynamicObject ref = bill.getDynamicObjectCollection("ref_entries").get(0);
		// A reference row holds the type caption and the pk of the referenced link.
		assertEquals("连接配置(isc_database_link) 601", ref.getString("type") + " " + ref.getString("res_pk"));
		assertEquals("1-0-0", Host.store().load("isc_solution_deploy_his").get(0).getString("version"));
	}

	@Test
	void aNewerCloudVersionStopsTheDeployOfAWithdrawnSolutionAfterItsConfirm() throws IOException {
		// Solution 7002 is withdrawn in the cloud, so the deploy asks first. After yes, the
		// cloud's 1-1-0 is newer than the local 1-0-0, so a tip stops it and no bill is saved.
		List<String> out = run("open isc_solution_center pk=7002 status=VIEW", "op deploy", "confirm yes");
		assertTrue(out.contains("confirm: 当前方案在云端管理平台已下架，是否继续部署？"), out::toString);
		assertTrue(out.contains("tip: 当前方案版本是：1-0-0，已过时。云端方案版本是：1-1-0，请进行方案订阅，更新后再部署。"), out::toString);
		assertTrue(bills().isEmpty());
		// versions compare part by part: the cloud's 1-1-10 is older than the local 1-2-0, so the deploy goes on
		JSONObject data = JSON.parseObject(Files.readString(Path.of("../examples/cloud-data.json")));
		// The second cloud solution is changed to 1-1-10 and served by a second server on another
		// free port.
		data.getJSONArray("solutions").getJSONObject(1).put("version", "1-1-10");
		CloudServer older = CloudServer.start(0, data);
		System.setProperty("isc.cloud.url", "http://127.0.0.1:" + older.getPort());
		try {
			DynamicObject local = Host.store().loadSingle("isc_solution_center", 7002);
			local.set("version", "1-2-0");
			Host.store().save(local);
			// The same actions are rerun through Runner.run on the store as edited above, with the
			// local version now 1-2-0.
			out = Runner.run("open isc_solution_center pk=7002 status=VIEW", "op deploy", "confirm yes");
		} finally {
			// This stops the second server and points back to the shared one even when the run
			// throws.
			older.stop();
			System.setProperty("isc.cloud.url", "http://127.0.0.1:" + cloud.getPort());
		}
		// Only the second run saves a bill.
		assertEquals(1, bills().size(), out::toString);
	}

	@Test
	void aDeployStillImportingReopensItsJob() {
		// run with no actions only loads the seed. The seed then adds a deploy bill that is still
		// IMPORTING and a RUNNING job it owns. The deploy reopens that job's progress, and the
		// bill count stays at one.
		run();
		Host.seed(JSON.parseObject("{isc_dts_solution_deploy: [{id: 8001, resid: 7001, progress: 'IMPORTING'}], isc_job_inst: [{id: 8101, owner_id: 8001, title: '部署', state: 'RUNNING'}]}"));
		List<String> out = Runner.run(OPEN, "op deploy");
		assertTrue(out.contains("open isc_job_progress Modal \"部署\" {job_id=8101}"), out::toString);
		assertEquals(1, bills().size());
	}

	@Test
	void deployBySelectKeepsASharedReferenceOnce() {
		// Rows 0 and 1 share a referenced resource. The bill gets two main rows but one reference
		// row.
		run(OPEN, "select main_resources 0 1", "op deploy_by_select");
		DynamicObject bill = bills().get(0);
		assertEquals(2, bill.getDynamicObjectCollection("main_entries").size());
		assertEquals(1, bill.getDynamicObjectCollection("ref_entries").size());
	}

	@Test
	void downloadBySelectGivesOneDtsFileOrTheExportJobsZip() throws IOException {
		// One selected row downloads its .dts file directly. Two rows go through the download job
		// and come back as a zip.
		List<String> out = run(OPEN, "select main_resources 0", "op download_by_select", "select main_resources 0 1", "op download_by_select");
		List<String> urls = out.stream().filter(l -> l.startsWith("url: ")).map(l -> l.substring(5)).toList();
		List<String> lines = Files.readAllLines(Path.of(URI.create(urls.get(0))), StandardCharsets.UTF_8);
		// The file holds two lines: the referenced link first, marked $isref true, then the
		// resource.
		assertTrue(urls.get(0).endsWith("/isc_data_source_DS-ORDER.dts") && lines.size() == 2, lines::toString);
		assertTrue(lines.get(0).startsWith("{\"$id\":\"601\",\"$entityname\":\"isc_database_link\",\"$isref\":true"), lines::toString);
		List<String> names = new ArrayList<>();
		try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(Path.of(URI.create(urls.get(1)))))) {
			for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
				names.add(e.getName());
			}
		}
		assertTrue(out.contains("job 主资源下载 \"资源下载中...\""), out::toString);
		assertEquals(List.of("isc_data_source_DS-ORDER.dts", "isc_data_source_DS-STOCK.dts"), names);
	}

	@Test
	void diffComparesTheLocalRecordOrTipsWhenThereIsNone() {
		List<String> out = run(OPEN, "select main_resources 0", "op show_main_diff", "close", "select ref_resources 0", "op show_ref_diff");
		// The main diff opens isc_diff_comp with the local record as A and the resource content as
		// B. Reference row 0 has no local record, so it gets the tip instead.
		String open = out.stream().filter(l -> l.startsWith("open isc_diff_comp Modal {A={id=501")).findFirst().orElseThrow();
		assertTrue(open.contains("name=订单库(旧)") && open.contains("A_caption=本地内容") && open.contains("\"name\":\"订单库\"") && open.contains("B_caption=资源内容"), open);
		assertTrue(out.contains("tip: 本地资源不存在，不支持比较。"), out::toString);
	}

	@Test
	void detailFromTheCloudReplacesTheResourcesAndKeepsTheLocalMarks() {
		// The update replaces the main resources with the cloud's three and also replaces the
		// detail. Opening the resource list passes the solution number.
		List<String> out = run(OPEN, "op update_solution_detail", "op view_resources");
		assertTrue(out.contains("success: 更新成功"), out::toString);
		assertTrue(out.contains("open isc_resouce_center MainNewTabPage \"解决方案(订单同步方案)-资源明细\" {solution_number=SOL-001}"), out::toString);
		DynamicObject s = Host.store().loadSingle("isc_solution_center", 7001);
		assertEquals(3, s.getDynamicObjectCollection("main_resources").size());
		// ispreset stays 1 after the update.
		assertEquals("订单与销售数据从 MySQL 同步到 ERP。 1", s.getString("detail") + " " + s.getString("ispreset"));
	}

	@Test
	void aLikeAndAnUnlikeAreCountedByTheCloudAndFeedbackOpensItsForm() {
		List<String> out = run(OPEN, "op enjoy", "op enjoy", "op feedback", "close {\"submitSuccess\": true}");
		// Liking and unliking toggle. The first enjoy raises the cloud count to 2 and turns the
		// icon red, and the second brings it back to 1 and grey. Seven lines follow the first
		// echo.
		int like = out.indexOf("> op enjoy");
		assertEquals(List.of("op enjoy: ok [7001]", "text enjoy_num: 2", "metadata enjoy: {fc=red}", "> op enjoy", "op enjoy: ok [7001]", "text enjoy_num: 1",
				"metadata enjoy: {fc=#999}"), out.subList(like + 1, like + 8), out::toString);
		assertTrue(out.contains("open isc_solution_feedback Modal \"\" {id=7001}"), out::toString);
		assertTrue(out.stream().anyMatch(l -> l.startsWith("success: ")), out::toString);
		// Asking the cloud for the like count of withdrawn solution 7002 throws with the withdrawn
		// message.
		assertTrue(assertThrows(RuntimeException.class, () -> SolutionSyncCloudUtil.getEnjoyCount(7002)).getMessage().contains("解决方案在云端已下架"));
	}

	@Test
	void deployIsRefusedForANonPresetSolutionInProductionAndForSelectionsOfNoneOrOverTwenty() {
		// isc.proc.env=true marks a production environment. With ispreset set to 0, both deploy
		// and deploy_by_select are refused, which gives two errors, while the download still
		// yields a url.
		System.setProperty("isc.proc.env", "true");
		List<String> out = run(OPEN, "set ispreset 0", "op deploy", "select main_resources 0", "op deploy_by_select", "op download_by_select");
		assertEquals(2, out.stream().filter(l -> l.startsWith("error: 该方案不是预置方案，正式环境不可部署")).count(), out::toString);
		assertTrue(out.stream().anyMatch(l -> l.startsWith("url: ")), out::toString);
		// An empty selection brings the at-least-one tip. Rows 0 to 20, which is 21 rows, bring
		// the at-most-20 tip, and no bill is saved.
		out = run(OPEN, "op deploy_by_select", "select main_resources 0 1 2 3 4 5 6 7 8 9 10 11 12 13 14 15 16 17 18 19 20", "op deploy_by_select");
		assertTrue(out.contains("tip: 请至少选择一个主资源进行部署。") && out.contains("tip: 最多只能选择20条主资源进行部署"), out::toString);
		assertTrue(bills().isEmpty());
	}

	@Test
	void anUnreachableCloudSkipsTheVersionCheckButNotTheDetailUpdate() {
		// Port 1 is unreachable. The deploy still saves a bill after a tip that names the failed
		// load_solution request, so the version check is skipped.
		System.setProperty("isc.cloud.url", "http://127.0.0.1:1");
		List<String> out = run(OPEN, "op deploy", "close", "op update_solution_detail");
		assertEquals(1, bills().size());
		assertTrue(out.stream().anyMatch(l -> l.startsWith("tip: 集成云请求失败：http://127.0.0.1:1/kapi/v2/kdec/iscb/isc_solution_center/load_solution?id=7001")), out::toString);
		System.setProperty("isc.cloud.url", "http://127.0.0.1:" + cloud.getPort());
		// With the cloud reachable again, solution 7003's detail update finds no cloud solution
		// and tips instead.
		out = run("open isc_solution_center pk=7003 status=VIEW", "op update_solution_detail");
		assertTrue(out.contains("tip: 根据条件{id=0}未能获取解决方案详情，无法下载资源列表。"), out::toString);
	}
}
