/*
 * Runs the entity-data publish and subscribe plans from bill-data-seed.json against the RabbitMQ
 * server on localhost. The seed's queue is renamed to QUEUE so the test owns its queue, and drop()
 * deletes that queue and the server entry after each test. start() renames the queue, points plan
 * 561 at queue 511 and enables what ENABLE_ALL lists. The tests then save or delete custom
 * functions and read what the subscribe plan received from isc_event_queue rows in state R, using
 * received(). Form-only tests check the auto-filled fields, the property picker and the plan's
 * name.
 */
package kd.isc.iscb.formplugin.mq;

import static java.nio.charset.StandardCharsets.UTF_8;
import static kd.isc.iscb.formplugin.Runs.runWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueManager;

/** The entity-data plans on examples/bill-data-seed.json, its queue renamed, against the RabbitMQ server on 127.0.0.1:5672. */
class BillDataPlanTest {
	/**
	 * The queue name used for the publisher and the subscriber, and the name drop() deletes.
	 */
	private static final String QUEUE = "isc_t12_bill_data";
	/**
	 * Enables publish plan 561, subscribe plan 571, server 501 and subscriber 521, in that order.
	 */
	private static final String[] ENABLE_ALL = { "list isc_mq_bill_data_pub", "select 561", "op enable", "list isc_mq_bill_data_sub", "select 571", "op enable", "list isc_mq_server", "select 501",
			"op enable", "open isc_mq_subscriber pk=521", "op enable", "close" };
	/**
	 * The property picker's result for row 2: a string field, an ENTRIES property and a field of
	 * that entry.
	 */
	private static final String PICKED = "close {\"$row\":2,\"resultList\":[{\"full_number\":\"number\",\"full_name\":\"编码\",\"data_type\":\"STRING\"},"
			+ "{\"full_number\":\"function_entries\",\"full_name\":\"函数\",\"data_type\":\"ENTRIES\"},{\"full_number\":\"function_entries.function_name\",\"full_name\":\"函数名\",\"data_type\":\"STRING\"}]}";

	@AfterEach
	void drop() throws Exception {
		MessageQueueManager.remove(501);
		try (Connection cn = new ConnectionFactory().newConnection(); Channel channel = cn.createChannel()) {
			channel.queueDelete(QUEUE);
		}
	}

	@Test
	void planFormFillsPicksAndNamesAfterTheQueue() {
		// Plan 562 has no integration object, so both auto_fill and the picker on its field cell
		// answer with a tip. Plan 561 fills, and row 2 is then emptied and picked again.
		List<String> out = runWith("../examples/bill-data-seed.json", "open isc_mq_bill_data_pub pk=562", "op auto_fill", "confirm yes", "cell fields field 0 double", "close",
				"open isc_mq_bill_data_pub pk=561", "op auto_fill", "confirm yes", "entry fields 2 field", "cell fields field 2 double",
				"close {\"resultList\":[{\"full_number\":\"function_entries.function_name\",\"full_name\":\"函数名\",\"data_type\":\"STRING\"}],\"$row\":2}", "set message_queue 511", "dump");
		assertTrue(out.contains("tip: 请先选择集成对象!"), out::toString);
		assertTrue(out.contains("tip: 请先选择集成对象"), out::toString);
		// The picker opens for row 2 of object 551.
		assertTrue(out.contains("open isc_sf_field_slected Modal \"选择对象属性\" {$row=2, $type=field, id=551}"), out::toString);
		String model = out.get(out.size() - 1);
		// Auto-fill gave number and name, and the pick put the entry field back in row 2.
		assertTrue(model.contains("fields=[{id=0, field=number, data_type=STRING, description=编码}, {id=0, field=name, data_type=STRING, description=名称}, "
				+ "{id=0, field=function_entries.function_name, data_type=STRING, description=函数名}]"), model);
		// The backreference \1 makes the plan's number and name end in the same generated suffix.
		assertTrue(Pattern.compile("number=isc_bill_data_demo_([A-P][0-9A-F]*), .*name=自定义函数发布_\\1,").matcher(model).find(), model);
	}

	@Test
	void severalPickedPropertiesReplaceAnEmptyRowAndSkipEntriesAndPresentFields() {
		// Row 2 is emptied before PICKED is returned, so the picked properties land in its place.
		List<String> out = runWith("../examples/bill-data-seed.json", "open isc_mq_bill_data_pub pk=561", "entry fields 2 field", "cell fields field 2 double", PICKED, "dump");
		// The model ends with row 2 holding the entry field, seq=2, and with number appended after
		// it.
		assertTrue(out.get(out.size() - 1).endsWith("field=function_entries.function_name, seq=2}, {id=0, field=number, data_type=STRING, description=编码}]}"), out::toString);
	}

	@Test
	void enabledPlanCarriesASavedRecordToTheSubscribePlanUntilDisabled() throws Exception {
		start(ENABLE_ALL);
		// 561 is enabled, so modify gives a tip. Enabling 562 fails with a "meta is null" message
		// and is cancelled. Saving F001 publishes through 561.
		List<String> out = Runner.run("list isc_mq_bill_data_pub", "select 561", "op modify", "select 562", "op enable", "open isc_custom_function", "set number F001", "set name 求和",
				"entry function_entries 0 function_name sum", "op save", "close");
		assertTrue(out.contains("op enable: ok [561]"), out::toString);
		assertTrue(out.contains("tip: 方案启用中，请先禁用后修改。"), out::toString);
		assertTrue(out.stream().anyMatch(l -> l.startsWith("message: ") && l.contains("\"meta\" is null")), out::toString);
		// The line just before the custom function form opens is the result of enabling 562.
		assertEquals("op enable: cancelled", out.get(out.indexOf("> open isc_custom_function") - 1), out::toString);
		// Both sides are parsed as JSON, so key order does not matter.
		assertEquals(JSON.parseObject("{\"entity\":\"isc_custom_function\",\"event\":\"save\",\"data\":{\"number\":\"F001\",\"name\":\"求和\",\"function_entries\":[{\"function_name\":\"sum\"}]}}"),
				JSON.parseObject(received(1).get(0)));
		out = Runner.run("list isc_mq_bill_data_pub", "select 561", "op view_evt_que");
		// The event queue view filters on type E and listener 561, and shows one row.
		assertTrue(out.contains("filter: type = 'E' and listener = 561") && out.get(out.size() - 2).equals("rows: 1"), out::toString);
		Runner.run("close", "select 561", "op disable", "open isc_custom_function", "set number F002", "op save");
		// After 561 is disabled, saving F002 still leaves one isc_event_queue row in state P.
		assertEquals(1, Host.store().load("isc_event_queue", new QFilter("state", "=", "P")).size());
	}

	@Test
	void aDeletedRecordIsPublishedWithItsFieldsAsTheyWereBeforeTheDelete() throws Exception {
		start(ENABLE_ALL);
		// Record 9 is seeded and then deleted, and the published data must still hold its number,
		// name and entries.
		Host.seed(JSON.parseObject("{isc_custom_function: [{id: 9, number: 'F009', name: '差额', function_entries: [{function_name: 'diff'}]}]}"));
		Runner.run("list isc_custom_function", "select 9", "op delete");
		assertEquals(JSON.parseObject("{\"entity\":\"isc_custom_function\",\"event\":\"delete\",\"data\":{\"number\":\"F009\",\"name\":\"差额\",\"function_entries\":[{\"function_name\":\"diff\"}]}}"),
				JSON.parseObject(received(1).get(0)));
	}

	@Test
	void subscribePlansAreRoutedAsTheyNowStand() throws Exception {
		// stderr is captured to watch the log lines, which log.info turns on. Both are restored in
		// finally.
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true, UTF_8));
		System.setProperty("log.info", "true");
		try {
			start(ENABLE_ALL);
			List<String> out = Runner.run("list isc_mq_bill_data_sub", "link number 571", "close", "open isc_custom_function", "set number F001", "op save", "close");
			assertTrue(out.contains("open isc_mq_bill_data_sub pk=571 MainNewTabPage {}"), out::toString);
			// Waits until F001 arrives, so the later count of two is not mixed up with the first
			// message.
			received(1);
			// a plain message after F002: once it has arrived, F002 has been routed (one consumer, in order)
			Runner.run("select 571", "op disable", "open isc_custom_function", "set number F002", "op save", "close", "call kd.isc.iscb.platform.core.dc.mq.MessageQueueManager.publish 511 marker");
			// Polls up to 100 times at 100 ms, about 10 s, for the marker.
			for (int i = 0; i < 100 && !log.toString(UTF_8).contains("received: marker"); i++) {
				Thread.sleep(100);
			}
			// After re-enabling, the second message received is F003. F002 was saved while 571 was
			// disabled and does not arrive.
			Runner.run("select 571", "op enable", "open isc_custom_function", "set number F003", "op save");
			List<String> got = received(2);
			assertTrue(got.get(1).contains("F003") && !got.get(1).contains("F002"), got::toString);
		} finally {
			System.setErr(err);
			System.clearProperty("log.info");
		}
	}

	/** The example's records, the queue of its publisher and subscriber renamed, publish plan 561 on that publisher, then the actions. */
	private static List<String> start(String... actions) {
		// Loads the seed first, so each test starts from the same records before the renames
		// below.
		runWith("../examples/bill-data-seed.json");
		for (String entity : new String[] { "isc_mq_publisher", "isc_mq_subscriber" }) {
			// Takes the first record of each entity and renames it to QUEUE.
			DynamicObject queue = Host.store().load(entity).get(0);
			queue.set("number", QUEUE);
			Host.store().save(queue);
		}
		DynamicObject plan = Host.store().loadSingle("isc_mq_bill_data_pub", 561);
		plan.set("message_queue", 511);
		Host.store().save(plan);
		return Runner.run(actions);
	}

	/** The data of the first n events that subscribe plans received, waiting up to 10 s for them. */
	private static List<String> received(int n) throws InterruptedException {
		// Sleeps 100 ms before each look, up to 100 times. The list is cleared and reloaded each
		// time, so it holds all rows then in state R. If fewer than n arrive in about 10 s, it
		// returns what it has.
		List<String> got = new ArrayList<>();
		for (int i = 0; i < 100 && got.size() < n; i++) {
			Thread.sleep(100);
			got.clear();
			Host.store().load("isc_event_queue", new QFilter("state", "=", "R")).forEach(r -> got.add(r.getString("data")));
		}
		return got;
	}
}
