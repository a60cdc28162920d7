/*
 * Runs the publisher and subscriber forms from mq-seed.json, and a RabbitMQ server on localhost.
 * The form tests check the custom parameter dialog, which follows the server type, and the data
 * source taken from the data structure. The save-check test sets mq.queues to list the queues that
 * exist. The last test enables a subscriber, publishes through MessageQueueManager and reads what
 * arrived from the captured stderr log. It removes the server and deletes the queue in finally.
 */
package kd.isc.iscb.formplugin.mq;

import static java.nio.charset.StandardCharsets.UTF_8;
import static kd.isc.iscb.formplugin.Runs.runWith;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import kd.isc.iscb.platform.core.dc.mq.MessageQueueManager;

/** The publisher and subscriber forms on examples/mq-seed.json, against the RabbitMQ server on 127.0.0.1:5672. */
class MqPublisherSubscriberTest {
	/**
	 * A call action that publishes to queue 312. The message text is appended.
	 */
	private static final String PUBLISH = "call kd.isc.iscb.platform.core.dc.mq.MessageQueueManager.publish 312 ";

	@Test
	void customParamDialogShowsTheDefaultsAndStoresWhatComesBack() {
		// Returning {"exchange":"amq.direct"} stores it, and the second dialog shows it. Returning
		// {} from that dialog leaves the stored value in the final dump.
		List<String> out = runWith("../examples/mq-seed.json", "open isc_mq_subscriber pk=322", "click custom_config", "close {\"exchange\":\"amq.direct\"}", "click custom_config", "close {}", "dump");
		assertTrue(out.contains("open isc_param_custom_config Modal \"自定义参数配置\" {configuration={\n\t\"exchange\":null,\n\t\"routingKey\":null,\n\t\"existQueue\":null\n}, edit=true}"), out::toString);
		assertTrue(out.contains("open isc_param_custom_config Modal \"自定义参数配置\" {configuration={\n\t\"exchange\":\"amq.direct\",\n\t\"routingKey\":null,\n\t\"existQueue\":null\n}, edit=true}"), out::toString);
		assertTrue(out.get(out.size() - 1).contains("custom_config={\"exchange\":\"amq.direct\"}"), out::toString);
	}

	@Test
	void customParamButtonFollowsTheServerType() {
		// Changing the group to 304 switches to a server type without custom parameters, so the
		// button is disabled and custom_config is cleared.
		List<String> out = runWith("../examples/mq-seed.json", "open isc_mq_subscriber pk=321", "set group 304", "dump");
		assertTrue(out.contains("enable true: custom_config"), out::toString);
		assertTrue(out.contains("enable false: custom_config"), out::toString);
		assertFalse(out.get(out.size() - 1).contains("custom_config="), out::toString);
	}

	@Test
	void dataStructureGivesTheDataSource() {
		// The first dump's model is four lines from the end. Clearing data_structure also clears
		// data_source in the last dump.
		List<String> out = runWith("../examples/mq-seed.json", "open isc_mq_publisher pk=311", "set data_structure 331", "dump", "set data_structure", "dump");
		assertTrue(out.get(out.size() - 4).contains("data_source=341"), out::toString);
		assertFalse(out.get(out.size() - 1).contains("data_source="), out::toString);
	}

	@Test
	void saveChecksEnabledRecordAndInternalQueue() {
		// Only isc.demo counts as an existing queue here. It is cleared in finally.
		System.setProperty("mq.queues", "isc.demo");
		try {
			// demo fails the region.queue format. isc.none is not in mq.queues. isc.demo passes
			// the queue check but has no data structure. Saving the enabled subscriber 322 is then
			// cancelled.
			List<String> out = runWith("../examples/mq-seed.json", "open isc_mq_publisher", "set group 304", "set number demo", "op save", "set number isc.none", "op save", "set number isc.demo", "op save",
					"open isc_mq_subscriber pk=322", "op enable", "op save");
			assertTrue(out.contains("tip: 编码格式为：region.queue !"), out::toString);
			assertTrue(out.stream().anyMatch(l -> l.startsWith("tip: isc.none 消息队列不存在")), out::toString);
			assertTrue(out.contains("tip: 数据结构未选择!"), out::toString);
			assertTrue(out.stream().anyMatch(l -> l.startsWith("op save: ok [")), out::toString);
			assertTrue(out.contains("tip: 方案启用中，请先禁用后修改。"), out::toString);
			assertTrue(out.get(out.size() - 1).equals("op save: cancelled"), out::toString);
		} finally {
			System.clearProperty("mq.queues");
		}
	}

	@Test
	void enabledSubscriberReceivesWhatIsPublishedToItsTopic() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true, UTF_8));
		System.setProperty("log.info", "true");
		try {
			// Enables server 302 and subscriber 322, publishes "first", waits 500 ms, disables the
			// subscriber, publishes "second" and waits again.
			runWith("../examples/mq-seed.json", "list isc_mq_server", "select 302", "op enable", "open isc_mq_subscriber pk=322", "op enable", PUBLISH + "first", "call java.lang.Thread.sleep 500",
					"op disable", PUBLISH + "second", "call java.lang.Thread.sleep 500");
		} finally {
			System.setErr(err);
			System.clearProperty("log.info");
			// The server entry is removed and the isc_customers queue deleted even if the run
			// throws, so the next run starts without them.
			MessageQueueManager.remove(302);
			try (Connection cn = new ConnectionFactory().newConnection(); Channel channel = cn.createChannel()) {
				channel.queueDelete("isc_customers");
			}
		}
		// Only the message published while the subscriber was enabled appears in the log.
		assertTrue(log.toString(UTF_8).contains("subscriber isc_customers received: first"), log::toString);
		assertFalse(log.toString(UTF_8).contains("received: second"), log::toString);
	}
}
