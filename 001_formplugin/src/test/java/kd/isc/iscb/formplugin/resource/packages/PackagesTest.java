/*
 * Drives the resource-package forms seeded from packages-seed.json: picking a package's resources,
 * exporting through a background job with a progress window, browsing export records, and
 * importing an uploaded zip. The run helper seeds package 1302, holding function 1201 and
 * publisher 1221, and exports it before the test's own actions. Every test that uses run therefore
 * starts with one export record and one download. lastUrl reads the final url: line of an output,
 * which is the newest download.
 */
package kd.isc.iscb.formplugin.resource.packages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.isc.iscb.formplugin.Runs;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.resource.packages.PackagesExportJob;

/** Resource packages: define, export, export records (download, diff), import (resource/packages/*). */
class PackagesTest {
	/**
	 * Exports 1302 from the list and closes the job window; the download comes when that window
	 * closes.
	 */
	private static final String[] EXPORT = { "list isc_res_packages", "select 1302", "op export", "close" };

	/** The runner on the packages example plus a package 1302 of a custom function and a message publisher. */
	private static List<String> run(String... actions) {
		Runs.runWith("../examples/packages-seed.json");
		Host.seed(JSON.parseObject("{isc_res_packages: [{id: 1302, number: 'PACKAGE_T', entryentity: [{res_type: 'isc_custom_function', res_pk: '1201', res_number: 'FN-101'}, {res_type: 'isc_mq_publisher', res_pk: '1221'}]}]}"));
		Runner.run(EXPORT);
		return Runner.run(actions);
	}

	private static String lastUrl(List<String> out) {
		List<String> urls = out.stream().filter(l -> l.startsWith("url: ")).toList();
		// substring(5) drops the url: prefix. An output without any url line throws on get(-1).
		return urls.get(urls.size() - 1).substring(5);
	}

	@Test
	void aPackageKeepsEachPickedResourceOnceAndIsNotSavedEmpty() {
		// A new package shows the number prefix PACKAGE_ and no rows, and saving it empty is
		// cancelled. In 1301, picking 1201 and 1202, then 1201 again with publisher 1221, saves
		// three rows and res_count 3.
		List<String> out = Runs.runWith("../examples/packages-seed.json", "list isc_res_packages", "op new", "dump", "op save", "close",
				"open isc_res_packages pk=1301", "op choose_res", "node treeviewap isc_custom_function", "select 1201 1202", "click btnok",
				"op choose_res", "node treeviewap isc_custom_function", "select 1201", "node treeviewap isc_mq_publisher", "select 1221", "click btnok",
				"op save", "show isc_res_packages");
		assertTrue(out.contains("model: {id=0, res_count=0, number=PACKAGE_}"), out::toString);
		assertTrue(out.contains("tip: 请选择资源"), out::toString);
		assertTrue(out.contains("op save: cancelled"), out::toString);
		String saved = out.get(out.size() - 1);
		assertTrue(saved.startsWith("  {id=1301, res_count=3, number=PACKAGE_DEMO, name=示例资源包, entryentity=[{"), saved);
		// split yields one more piece than there are res_type= matches, hence the minus one.
		assertEquals(3, saved.split("res_type=").length - 1, saved);
		// each row shows its resource's modify time
		assertTrue(saved.contains("res_type=isc_mq_publisher, res_time=Mon Jun 03 09:00:00 ") && saved.contains("res_pk=1221, res_number=isc_pkg_orders, res_name=订单发布"), saved);
	}

	@Test
	void exportWritesTheRecordAndDownloadsThePackageWhenItsJobWindowCloses() throws IOException {
		List<String> out = run();
		// The export counts two resources plus one referenced resource.
		assertTrue(out.stream().anyMatch(l -> l.startsWith("success: 解析资源包并导出，批号：") && l.endsWith("SUCCESS 100% 导出 2 个资源，1 个引用资源。")), out::toString);
		// The line right after the job window closes must be a url line naming the newest
		// download.
		assertEquals(lastUrl(out), out.get(out.indexOf("close isc_job_progress") + 1).substring(5), out::toString);
		// The url is a file: URI, so the zip is read straight from disk; its first entry is named
		// after the package number.
		try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(Path.of(URI.create(lastUrl(out)))))) {
			ZipEntry e = zip.getNextEntry();
			assertTrue(e.getName().startsWith("PACKAGE_T_"), e.getName());
			String[] lines = new String(zip.readAllBytes(), StandardCharsets.UTF_8).split("\n");
			// Three lines, one per resource. The referenced server 1211 comes first, with $isref
			// true.
			assertEquals(3, lines.length);
			assertTrue(lines[0].startsWith("{\"$id\":\"1211\",\"$entityname\":\"isc_mq_server\",\"$isref\":true,"), lines[0]);
			assertTrue(lines[1].startsWith("{\"$id\":\"1201\",\"$entityname\":\"isc_custom_function\",\"$isref\":false,"), lines[1]);
		}
		// an export whose window was closed while it ran is reopened by the next export, which downloads that job's record
		Thread user = Thread.currentThread();
		// Bill 1399 with number SLOW, for package 1302; the final check expects a zip named after
		// that number.
		JobEngine.start(new PackagesExportJob("slow", "{\"billId\": 1399, \"number\": \"SLOW\", \"packagesId\": 1302}") {
			@Override
			protected String run() throws Exception {
				while (user.getState() != Thread.State.TIMED_WAITING) {
					Thread.sleep(10);
				}
				return super.run();
			}
		});
		out = Runner.run(EXPORT);
		// The last download is the slow job's file, not the file of the export just started.
		assertTrue(out.get(out.size() - 1).endsWith("/PACKAGE_T_SLOW.zip"), out::toString);
	}

	@Test
	void exportRecordsDownloadAndDiffARowWithTheLocalRecord() {
		// Renames 1201 locally, then opens 1302's export records, which are filtered on packages =
		// 1302. Record #1 is downloaded, and its rows are diffed against the local records.
		List<String> out = run("open isc_custom_function pk=1201", "set name 日期格式化（新）", "op save", "close", "select 1302", "op export_record",
				"select #1", "op download", "link billno #1", "cell main_resources number 0", "op main_res_diff_comp", "close", "select main_resources 1", "op main_res_diff_comp");
		assertTrue(out.contains("filter: packages = 1302"), out::toString);
		// The line after the download's ok is its url.
		String download = out.get(out.indexOf(out.stream().filter(l -> l.startsWith("op download: ok [")).findFirst().orElseThrow()) + 1);
		assertTrue(download.startsWith("url: file:") && download.contains("/PACKAGE_T_"), out::toString);
		String diff = out.stream().filter(l -> l.startsWith("open isc_diff_comp ")).findFirst().orElseThrow();
		assertTrue(diff.startsWith("open isc_diff_comp Modal {A={id=1201, number=FN-101, ") && diff.contains(", name=日期格式化（新）, "), diff);
		// A is the local record with the new name; B is the package content with the old name.
		assertTrue(diff.contains("A_caption=本地内容（旧）, B={") && diff.contains("\"name\":\"日期格式化\""), diff);
		assertTrue(diff.endsWith("B_caption=资源内容（新）, entity=isc_custom_function}"), diff);
		// a row ticked without a click is the one compared
		assertTrue(out.get(out.size() - 1).startsWith("open isc_diff_comp Modal {A={id=1221, ") && out.get(out.size() - 1).endsWith("entity=isc_mq_publisher}"), out::toString);
	}

	@Test
	void anUploadedPackageIsParsedIntoTheImportRecordAndImported() {
		// Renames 1201 locally, then uploads the exported file, parses it and imports it; the
		// imported name replaces the local change.
		List<String> out = run("open isc_custom_function pk=1201", "set name 改过", "op save", "close",
				"op import", "upload attachmentpanel $url", "op parse_zip", "close", "dump", "op import", "show isc_custom_function");
		// The upload line names the file by the last segment of the exported url. parse_zip is
		// disabled two lines before it and enabled right after it.
		int upload = out.indexOf("upload attachmentpanel: " + lastUrl(out).substring(lastUrl(out).lastIndexOf('/') + 1));
		assertEquals("enable false: parse_zip", out.get(upload - 2), out::toString);
		assertEquals("enable true: parse_zip", out.get(upload + 1), out::toString);
		assertTrue(out.stream().anyMatch(l -> l.startsWith("success: 解析资源包，批号：") && l.endsWith("解析出 2 个资源，1 个引用资源。")), out::toString);
		String model = out.stream().filter(l -> l.startsWith("model: ")).findFirst().orElseThrow();
		// The parsed record is PARSED, with 1201 READY and marked UPDATE, since that function
		// exists locally.
		assertTrue(model.contains("res_type=集成资源包(isc_res_packages), progress=PARSED"), model);
		assertTrue(model.contains("number=FN-101, res_time=Sat Jun 01 09:00:00 ") && model.contains("res_pk=1201, name=日期格式化, state=READY, type=自定义函数(isc_custom_function), operation=UPDATE"), model);
		assertTrue(out.contains("success: 导入成功，共 2 个资源。"), out::toString);
		assertTrue(out.stream().anyMatch(l -> l.startsWith("  {id=1201, number=FN-101, ") && l.contains(" name=日期格式化, ")), out::toString);
	}

	@Test
	void aMissingResourceFailsTheExportAndAFileWithoutResourcesFailsTheParse() {
		// Deletes 1202, then uploads a plain JSON seed file as a package; the parse fails because
		// the package has no resources.
		List<String> out = run("list isc_custom_function", "select 1202", "op delete", "list isc_res_packages", "op import",
				"upload attachmentpanel ../examples/packages-seed.json", "op parse_zip", "close");
		assertTrue(out.stream().anyMatch(l -> l.endsWith("：FAILED 100% 资源包中没有资源。")), out::toString);
		// Package 1303 refers only to the deleted 1202, so its export fails and names FN-102.
		Host.seed(JSON.parseObject("{isc_res_packages: [{id: 1303, number: 'PACKAGE_X', entryentity: [{res_type: 'isc_custom_function', res_pk: '1202', res_number: 'FN-102'}]}]}"));
		out = Runner.run("list isc_res_packages", "select 1303", "op export", "close");
		assertTrue(out.stream().anyMatch(l -> l.endsWith("：FAILED 100% 资源 FN-102（isc_custom_function）已不存在。")), out::toString);
		// Only lines after the last window close are searched, so the download made by run does
		// not count.
		assertFalse(out.subList(out.lastIndexOf("close isc_job_progress"), out.size()).stream().anyMatch(l -> l.startsWith("url: ")), out::toString);
	}
}
