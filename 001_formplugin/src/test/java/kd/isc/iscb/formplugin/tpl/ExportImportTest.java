/*
 * Checks export and import from the resource lists. Up to twenty selected rows export straight to
 * one .dts file, and twenty-one run an export job. Zip export packs one .dts per row. The import
 * form loads a .dts file, and closing it refreshes the list. Each run seeds the base data, the
 * export example and one isc_test_dts record that refers to custom function 201. That lets a round
 * trip show the reference written ahead of the record that uses it.
 */
package kd.isc.iscb.formplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.isc.iscb.formplugin.Runs;

/** Export and import of resources from the lists that AbstractIscListPlugin serves. */
class ExportImportTest {
	/**
	 * These are the 21 ids from 101 to 121, one more than the twenty that stay in the request.
	 */
	private static final String RULES_21 = "select 101 102 103 104 105 106 107 108 109 110 111 112 113 114 115 116 117 118 119 120 121";

	/** The runner on the README's records plus the export example's. */
	private static List<String> run(String... actions) {
		Runs.run();
		try {
			Host.seed(JSON.parseObject(Files.readString(Path.of("../examples/export-seed.json"))));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// Record 301's function field points to custom function 201.
		Host.seed(JSON.parseObject("{isc_test_dts: [{id: 301, number: 'T-1', function: 201}]}"));
		return Runner.run(actions);
	}

	/** The urls the views opened, in order. */
	private static List<String> urls(List<String> out) {
		// Cuts the five-character "url: " prefix from each line.
		return out.stream().filter(l -> l.startsWith("url: ")).map(l -> l.substring(5)).toList();
	}

	private static List<String> dtsLines(String url) throws IOException {
		// A .dts file holds one JSON object per line, so its line count is its record count.
		return Files.readAllLines(Path.of(URI.create(url)), StandardCharsets.UTF_8);
	}

	@Test
	void twoRowsDownloadOneDtsFileDirectly() throws IOException {
		// Two rows export with no job. Each line starts with $id, $entityname and $isref before
		// the record's fields.
		List<String> out = run("list isc_custom_function", "select 201 202", "op export");
		assertFalse(out.stream().anyMatch(l -> l.startsWith("job ")), out::toString);
		List<String> lines = dtsLines(urls(out).get(0));
		assertEquals(2, lines.size(), lines::toString);
		assertTrue(lines.get(0).startsWith("{\"$id\":\"201\",\"$entityname\":\"isc_custom_function\",\"$isref\":false,\"id\":201,\"number\":\"FN-001\""), lines::toString);
		assertTrue(lines.get(0).contains("\"function_name\":\"parseDate\""), lines::toString);
	}

	@Test
	void twentyOneRowsRunTheExportJobWhoseFileDownloads() throws IOException {
		// Twenty-one rows start the export job, and its file holds 21 lines.
		List<String> out = run("list isc_value_conver_rule", RULES_21, "op export");
		assertTrue(out.contains("job 集成云资源：isc_value_conver_rule导出任务 \"资源导出中...\""), out::toString);
		assertTrue(out.stream().anyMatch(l -> l.startsWith("job COMPLETED {\"url\":")), out::toString);
		assertEquals(21, dtsLines(urls(out).get(0)).size());
	}

	@Test
	void twentyOneRowsExportAsAZipOfTheirDtsFiles() throws IOException {
		List<String> out = run("list isc_value_conver_rule", RULES_21, "op exportzip");
		List<String> names = new ArrayList<>();
		try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(Path.of(URI.create(urls(out).get(0)))))) {
			for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
				// Each zip entry is recorded as its name and line count. For example,
				// isc_value_conver_rule_121.dts holds 1 line.
				names.add(e.getName() + " " + new String(zip.readAllBytes(), StandardCharsets.UTF_8).trim().split("\n").length);
			}
		}
		assertEquals(21, names.size(), names::toString);
		assertTrue(names.contains("isc_value_conver_rule_121.dts 1"), names::toString);
	}

	@Test
	void importFormImportsTheFileAndItsClosingRefreshesTheList() {
		// The first import opens the form. The second, with the file set, imports one resource.
		// Closing the form refreshes the list to three rows.
		List<String> out = run("list isc_custom_function", "op import", "set file ../examples/custom-functions.dts", "op import", "close");
		assertTrue(out.contains("open isc_dts_imp Modal \"导入集成资源\" {entity=isc_custom_function}"), out::toString);
		assertTrue(out.contains("success: 导入成功，共 1 个资源。"), out::toString);
		int closed = out.indexOf("close isc_dts_imp");
		assertEquals("rows: 3", out.get(closed + 1), out::toString);
		// Four lines after the close comes the imported row 203, and the refresh echo follows it.
		assertTrue(out.get(closed + 4).startsWith("  {id=203, number=FN-003, name=字符串截取, function_entries=[{id=20301, function_name=left"), out::toString);
		assertEquals("op refresh: ok []", out.get(closed + 5), out::toString);
	}

	@Test
	void exportWithNothingSelectedShowsATip() {
		// Neither export operation produces a url without a selection.
		List<String> out = run("list isc_value_conver_rule", "op export", "op export_zip");
		assertEquals(2, out.stream().filter("tip: 请选择要导出的数据。"::equals).count(), out::toString);
		assertTrue(urls(out).isEmpty(), out::toString);
	}

	@Test
	void twentyRowsStayInTheRequest() throws IOException {
		// Cutting off the last id leaves 101 to 120. export_data writes a 20-line file directly,
		// and export_batch opens the progress form with the ids and ends in a zip.
		String twenty = RULES_21.substring(0, RULES_21.lastIndexOf(' '));
		List<String> out = run("list isc_value_conver_rule", twenty, "op export_data", "op export_batch");
		assertFalse(out.stream().anyMatch(l -> l.startsWith("job ")), out::toString);
		assertEquals(20, dtsLines(urls(out).get(0)).size());
		assertTrue(out.stream().anyMatch(l -> l.startsWith("open isc_export_progress Modal \"导出zip包\" {data=101,102,")), out::toString);
		assertTrue(urls(out).get(1).endsWith(".zip"), out::toString);
	}

	@Test
	void dtsRoundTripRestoresRecordsAndMissingReferencesAndRefusesOtherEntities() throws IOException {
		List<String> out = run("list isc_test_dts", "select 301", "op export");
		String url = urls(out).get(0);
		List<String> lines = dtsLines(url);
		// The referenced function 201 comes first with $isref true, then record 301 with $isref
		// false.
		assertTrue(lines.get(0).startsWith("{\"$id\":\"201\",\"$entityname\":\"isc_custom_function\",\"$isref\":true,"), lines::toString);
		assertTrue(lines.get(1).startsWith("{\"$id\":\"301\",\"$entityname\":\"isc_test_dts\",\"$isref\":false,\"id\":301,\"number\":\"T-1\",\"function\":201}"), lines::toString);

		// Both records are deleted first. An import with no file set brings a tip. On the custom
		// function list, the file is refused because its resource is isc_test_dts. On the
		// isc_test_dts list, it restores 301.
		out = Runner.run("op delete", "list isc_custom_function", "select 201", "op delete", "op import", "op import",
				"set file " + url, "op import", "close", "list isc_test_dts", "op import", "set file " + url, "op import", "close");
		assertTrue(out.contains("tip: 请先上传 .dts 文件。"), out::toString);
		assertTrue(out.stream().anyMatch(l -> l.startsWith("message: 文件中的资源不是isc_custom_function：isc_test_dts")), out::toString);
		assertTrue(out.contains("  {id=301, number=T-1, function=201}"), out::toString);
		// Function 201 comes back with its entries from the reference line in the same file.
		out = Runner.run("show isc_custom_function");
		assertTrue(out.stream().anyMatch(l -> l.startsWith("  {id=201, number=FN-001, name=日期格式化, function_entries=[{")), out::toString);
	}
}
