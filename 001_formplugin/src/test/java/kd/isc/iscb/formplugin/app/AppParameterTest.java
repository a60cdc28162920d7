/*
 * Checks that the app parameter form saves its values, shows them again when reopened, and hands
 * them to readers through the system parameter cache. It also checks that the ES logging checkbox
 * is refused unless the mc.es.enabled property is true. The tests feed values in through JVM
 * system properties: the APP prefix plus a key, and mc.es.enabled. clear() removes all of these
 * after each test so no value leaks into the next test. param() reads one key back for the app id
 * through SystemParamServiceHelper, and each value is compared as a string.
 */
package kd.isc.iscb.formplugin.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.isc.iscb.formplugin.Runs;

/** The app parameter form isc_app_parameter (app/AppParameterFormPlugin). */
class AppParameterTest {
	/**
	 * Property prefix for this app's parameters: the app id followed by a dot. clear() removes
	 * every property that starts with it.
	 */
	private static final String APP = "appparam.TV3/VDJ86RC.";

	@AfterEach
	void clear() {
		// stringPropertyNames returns a set that the Properties object does not back, so clearing
		// properties while streaming over it leaves the stream intact.
		System.getProperties().stringPropertyNames().stream().filter(k -> k.startsWith(APP)).forEach(System::clearProperty);
		System.clearProperty("mc.es.enabled");
	}

	private static Object param(String key) {
		AppParam p = new AppParam();
		p.setAppId("TV3/VDJ86RC");
		// Values come back as strings, so the assertions compare against "30" and "true", not
		// numbers or booleans.
		return SystemParamServiceHelper.loadAppParameterFromCache(p, key);
	}

	@Test
	void savedParametersAreReadBackOnReopenAndByTheirReaders() {
		// show_other_app is never set through the form, yet the last assertion expects it from
		// param(), so a value preset as a property reaches the cache reader.
		System.setProperty(APP + "show_other_app", "true");
		List<String> out = Runs.run("open isc_app_parameter", "set max_db_exist_days 30", "set ckb_enable_trace true", "set ckb_enable_control true",
				"op save", "close", "open isc_app_parameter", "dump");
		assertTrue(out.contains("success: 保存成功。"), out::toString);
		// The last output line is the model printed by the final "dump", taken after the reopen.
		String model = out.get(out.size() - 1);
		assertTrue(model.contains("ckb_enable_trace=true") && model.contains("enable_control=yes") && model.contains("ckb_enable_control=true")
				&& model.contains("max_db_exist_days=30") && model.contains("ckb_enable_isc_es=false"), model);
		assertEquals("30", param("max_db_exist_days"));
		// The form's checkbox ckb_enable_trace is read back under the key enable_trace, without
		// the ckb_ prefix.
		assertEquals("true", param("enable_trace"));
		assertEquals("true", param("show_other_app"));
	}

	@Test
	void esLoggingNeedsTheManagementCentresEsStorage() {
		List<String> out = Runs.run("open isc_app_parameter", "set ckb_enable_isc_es true", "dump");
		// Without mc.es.enabled the checkbox change is refused with an error, and both the
		// checkbox and the stored enable_isc_es stay false.
		assertTrue(out.contains("error: 只有MC启用了ES存储，才允许启用”转储日志到ES“"), out::toString);
		assertTrue(out.get(out.size() - 1).contains("enable_isc_es=false") && out.get(out.size() - 1).contains("ckb_enable_isc_es=false"), out::toString);
		// With the property set, the same change passes and the save writes enable_isc_es as
		// "true".
		System.setProperty("mc.es.enabled", "true");
		out = Runs.run("open isc_app_parameter", "set ckb_enable_isc_es true", "op save");
		assertTrue(out.stream().noneMatch(l -> l.startsWith("error:")), out::toString);
		assertEquals("true", param("enable_isc_es"));
	}
}
