/*
 * Drives the MQ server list through runner action scripts on the mq-seed example and checks two
 * things: the printed output lines, and the live broker, where consumer counts read with
 * queueDeclarePassive show whether listeners started or stopped. Each test begins with runWith,
 * which loads the seed and runs the first actions. Later Runner.run calls continue in the same
 * session, so they act on whatever form the earlier actions left open. The AfterEach hook removes
 * server 302 from MessageQueueManager, so a server enabled by one test is not left in the manager
 * for the next.
 */
package kd.isc.iscb.formplugin.mq;

import static kd.isc.iscb.formplugin.Runs.runWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueManager;

/** The server list on examples/mq-seed.json, against the RabbitMQ server on 127.0.0.1:5672. */
class MqServerListTest {
	@AfterEach
	void drop() {
		MessageQueueManager.remove(302);
	}

	@Test
	void enableTestsTheConnection() {
		// Server 302 enables and reports ok. Server 303 fails with the business exception for a
		// blank connection address, and its enable is then reported cancelled.
		List<String> out = runWith("../examples/mq-seed.json", "list isc_mq_server", "select 302", "op enable", "select 303", "op enable");
		assertTrue(out.contains("op enable: ok [302]"), out::toString);
		assertTrue(out.contains("message: 连接地址不能为空。 | kd.isc.iscb.util.except.IscBizException: 连接地址不能为空。"), out::toString);
		assertTrue(out.contains("op enable: cancelled"), out::toString);
	}

	@Test
	void disableStopsTheListenersOfTheServer() throws Exception {
		runWith("../examples/mq-seed.json", "list isc_mq_server", "select 302", "op enable", "open isc_mq_subscriber pk=322", "op enable", "close");
		// The default ConnectionFactory settings reach the local broker. The channel stays open
		// across the disable so the same queue's consumer count can be read before and after it.
		// queueDeclarePassive throws if the queue does not exist, so the first count also proves
		// that subscriber 322 declared isc_customers.
		try (Connection cn = new ConnectionFactory().newConnection(); Channel channel = cn.createChannel()) {
			assertEquals(1, channel.queueDeclarePassive("isc_customers").getConsumerCount());
			List<String> out = Runner.run("list isc_mq_server", "select 302", "op disable");
			assertTrue(out.contains("op disable: ok [302]"), out::toString);
			assertEquals(0, channel.queueDeclarePassive("isc_customers").getConsumerCount());
			// Deleting the queue keeps its consumers and messages from reaching later tests that
			// use the same name.
			channel.queueDelete("isc_customers");
		}
	}

	@Test
	void licenceRefreshSavesOnlyTheLicenceColumns() {
		runWith("../examples/mq-seed.json", "list isc_mq_server");
		// the list's licence refresh loads the servers so, then an enable comes before its save
		DynamicObject[] loaded = BusinessDataServiceHelper.load("isc_mq_server", "type, license_info,license_sn", null);
		Runner.run("select 302", "op enable");
		// The objects being saved were loaded with only type and the two licence fields. Finding
		// enable=1 afterwards shows the save wrote back only those columns and did not undo the
		// enable.
		SaveServiceHelper.save(loaded);
		List<String> out = Runner.run("show isc_mq_server");
		// Only lines after the last show command are searched, so an earlier listing of 302 cannot
		// satisfy the check.
		assertTrue(out.subList(out.lastIndexOf("> show isc_mq_server"), out.size()).stream().anyMatch(l -> l.startsWith("  {id=302,") && l.contains("enable=1")), out::toString);
	}

	@Test
	void brokenSubscriberLeavesTheServerWorkingAndADisabledServerRefusesPublishing() throws Exception {
		String queue = "isc_t11_customers";
		// Subscriber 323 is enabled before the server. Subscriber 322 and publisher 312 are moved
		// to a queue name used only by this test, so the counts below see only this test's
		// traffic; the server enable must still succeed.
		List<String> out = runWith("../examples/mq-seed.json", "open isc_mq_subscriber pk=323", "op enable", "close", "open isc_mq_subscriber pk=322", "set number " + queue, "op save", "op enable", "close",
				"open isc_mq_publisher pk=312", "set number " + queue, "op save", "close", "list isc_mq_server", "select 302", "op enable");
		try (Connection cn = new ConnectionFactory().newConnection(); Channel channel = cn.createChannel()) {
			assertTrue(out.contains("op enable: ok [302]"), out::toString);
			assertEquals(1, channel.queueDeclarePassive(queue).getConsumerCount());
			// With the server disabled, publishing through 312 must throw. A message count of 0
			// then shows nothing reached the queue.
			out = Runner.run("op disable", "call kd.isc.iscb.platform.core.dc.mq.MessageQueueManager.publish 312 x");
			assertTrue(out.contains("exception: kd.isc.iscb.util.except.IscBizException: 消息队列服务“本机 RabbitMQ”未启用，不能发布消息。"), out::toString);
			assertEquals(0, channel.queueDeclarePassive(queue).getConsumerCount());
			assertEquals(0, channel.queueDeclarePassive(queue).getMessageCount());
			channel.queueDelete(queue);
		}
	}

	@Test
	void reconnectOnlyAnEnabledServer() {
		// The first reconnect, on a disabled server, is refused; after the enable, the same
		// reconnect succeeds.
		List<String> out = runWith("../examples/mq-seed.json", "list isc_mq_server", "select 302", "op reconnect", "op enable", "op reconnect");
		assertTrue(out.contains("error: 服务未启用，禁止重连操作"), out::toString);
		assertTrue(out.contains("success: 重连成功!"), out::toString);
	}

	@Test
	void modifyNeedsOneDisabledServer() {
		// Selecting two rows gives the choose-one tip, and selecting one enabled row gives the
		// disable-first tip. In neither case does a server form open.
		List<String> out = runWith("../examples/mq-seed.json", "list isc_mq_server", "select 301 302", "op modify", "select 302", "op enable", "op modify");
		assertTrue(out.contains("tip: 请选择一条数据."), out::toString);
		assertTrue(out.contains("tip: 方案启用中，请先禁用后修改。"), out::toString);
		assertFalse(out.stream().anyMatch(l -> l.startsWith("open isc_mq_server pk=")), out::toString);
	}

	@Test
	void linkOpensTheFormOfTheServerType() {
		// Both rows belong to the same list, yet the link opens a form chosen by server type:
		// isc_mq_server_kafka for 301 and isc_mq_server_rabbit for 302.
		List<String> out = runWith("../examples/mq-seed.json", "list isc_mq_server", "link number 301", "close", "link number 302");
		assertTrue(out.contains("open isc_mq_server_kafka pk=301 Modal {}"), out::toString);
		assertTrue(out.contains("open isc_mq_server_rabbit pk=302 Modal {}"), out::toString);
	}

	@Test
	void licenceColumnsShowTheRefusedLicence() {
		List<String> out = runWith("../examples/mq-seed.json", "list isc_mq_server");
		// Exactly five listed rows with ids starting 30 must show the unlicensed text in
		// license_info.
		assertEquals(5, out.stream().filter(l -> l.startsWith("  {id=30") && l.contains("license_info=未授权")).count(), out::toString);
	}
}
