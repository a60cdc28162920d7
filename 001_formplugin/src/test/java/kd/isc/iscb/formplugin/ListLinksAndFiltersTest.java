/*
 * Checks, through the scripted runner on the standard seed, which form a hyperlink in a list opens
 * and how portal lists set up their filters; each test reads the runner's output lines.
 */
package kd.isc.iscb.formplugin;

import static kd.isc.iscb.formplugin.Runs.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class ListLinksAndFiltersTest {
	@Test
	void dataCopyMessageOpensItsNotificationInATab() {
		List<String> out = run("list isc_dc_msg_send", "link number 12");
		assertTrue(out.contains("open isc_dc_bill_notify pk=12 MainNewTabPage {}"), out::toString);
		assertTrue(out.contains("  {id=12, number=N-002, name=客户同步通知, state=B, content=customer 7 synced}"), out::toString);
		// The message's own record must not open; the click goes to the notification with the same
		// pk.
		assertFalse(out.contains("open isc_dc_msg_send pk=12 MainNewTabPage {}"), out::toString);
	}

	@Test
	void flowMessageOpensItsOwnEntityInATab() {
		List<String> out = run("list isc_flow_message", "link name 22");
		assertTrue(out.contains("open isc_flow_message pk=22 MainNewTabPage {}"), out::toString);
	}

	@Test
	void traceTaskNumberOpensTheCallTreeAndOtherLinksKeepTheDefault() {
		// Each close dismisses the form just opened before the next link is clicked on the list.
		List<String> out = run("list isc_biz_trace", "link task_number 31", "close", "link name 32", "close", "link task_number 0");
		assertTrue(out.contains("open isc_biz_trace_tree Modal \"业务调用关系树状图\" {fid=31}"), out::toString);
		assertFalse(out.contains("open isc_biz_trace pk=31 MainNewTabPage {}"), out::toString);
		assertTrue(out.contains("open isc_biz_trace pk=32 MainNewTabPage {}"), out::toString);
		// The runner echoes each action as "> action", so when the echo of the zero-id click is
		// the last line, that click opened and printed nothing.
		assertEquals("> link task_number 0", out.get(out.size() - 1));
	}

	@Test
	void portalListsHideTheirSetFilterFieldsAndAddNoCondition() {
		List<String> out = run("list isc_msg_task_monitor", "list isc_integrate_api_log");
		assertTrue(out.contains("filter fields: number,state"), out::toString);
		assertTrue(out.contains("filter fields: number,api,state"), out::toString);
		// No "filter: " line means hiding fields adds no condition, and no "rows: 0" means the
		// lists are not empty.
		assertFalse(out.stream().anyMatch(l -> l.startsWith("filter: ")), out::toString);
		assertFalse(out.contains("rows: 0"), out::toString);
	}
}
