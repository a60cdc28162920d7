/*
 * Checks source-app isolation by running scripted list and form actions over two entities that
 * share four rows: one with no source_app and three tagged crm, hr and fin. Each test sets app
 * parameters as system properties under APP, reads the printed rows back through numbers, and
 * relies on the after-each hook to clear those properties.
 */
package kd.isc.iscb.formplugin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EventObject;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.Runs;

/** Source-app isolation as the lists (the WebAPI list) and forms that use it call it. */
class ResourceIsolateUtilTest {
	/**
	 * Prefix for the system property names the tests use as app parameters; a key such as
	 * show_other_app is appended to it.
	 */
	private static final String APP = "appparam.TV3/VDJ86RC.";

	/**
	 * Form plugin that passes the view and model to ResourceIsolateUtil.setSourceApp once data is
	 * bound.
	 */
	public static class SourceAppPlugin extends AbstractFormPlugin {
		@Override
		public void afterBindData(EventObject e) {
			ResourceIsolateUtil.setSourceApp(getView(), getModel());
		}
	}

	private static List<String> run(String... actions) {
		String rows = "[{id: 1, number: 'own'}, {id: 2, number: 'crm1', source_app: 'crm'}, {id: 3, number: 'hr1', source_app: 'hr'}, {id: 4, number: 'fin1', source_app: 'fin'}]";
		return Runs.runOn("{isc_test_isolated: " + rows + ", isc_apic_webapi: " + rows + "}", actions);
	}

	private static List<String> numbers(List<String> out) {
		// Keeps only printed row lines (two spaces, then a brace) and pulls out their number
		// value, e.g. "  {id=2, number=crm1, source_app=crm}" gives crm1.
		return out.stream().filter(l -> l.startsWith("  {")).map(l -> l.replaceAll(".*number=([^,}]*).*", "$1")).toList();
	}

	@AfterEach
	void clear() {
		System.clearProperty(APP + "show_other_app");
		System.clearProperty(APP + "source_app");
	}

	@Test
	void pageParamLimitsTheListToThatApp() {
		System.setProperty(APP + "show_other_app", "true");
		List<String> out = run("list isc_apic_webapi source_app=crm");
		assertTrue(out.contains("filter: source_app = 'crm'"), out::toString);
		assertEquals(List.of("crm1"), numbers(out));
	}

	@Test
	void appParamsChooseOwnOnlyAllOrAWhiteList() {
		// With no parameters, and with show_other_app alone, only the row without source_app
		// shows; source_app "*" adds every app, and a comma list adds only the apps it names.
		assertEquals(List.of("own"), numbers(run("list isc_apic_webapi")));
		System.setProperty(APP + "show_other_app", "true");
		assertEquals(List.of("own"), numbers(run("list isc_apic_webapi")));
		System.setProperty(APP + "source_app", "*");
		assertEquals(List.of("own", "crm1", "hr1", "fin1"), numbers(run("list isc_apic_webapi")));
		System.setProperty(APP + "source_app", "crm,hr");
		assertEquals(List.of("own", "crm1", "hr1"), numbers(run("list isc_apic_webapi")));
	}

	@Test
	void aNewRecordTakesThePageParamAndASavedOneKeepsItsOwn() {
		// A new record opened with source_app=crm is saved with crm, while record 3, saved under
		// hr, keeps hr even when opened with crm.
		List<String> out = run("open isc_test_isolated source_app=crm", "set number crm2", "op save", "show isc_test_isolated",
				"open isc_test_isolated pk=3 source_app=crm", "dump");
		assertTrue(out.stream().anyMatch(l -> l.matches("  \\{id=\\d+, number=crm2, source_app=crm}")), out::toString);
		assertEquals("model: {id=3, number=hr1, source_app=hr}", out.get(out.size() - 1));
	}
}
