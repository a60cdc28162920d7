/*
 * Runs the RabbitMQ connector against a server on the local host, with records seeded afresh
 * before each test: server 1 with credentials, server 2 with a blank IP, server 3 on a port that
 * refuses connections. Each test works through the manager's server 1 and collects the received
 * bodies in a queue; after each, the server is removed and the test queue is deleted through a
 * direct client connection.
 */
package kd.isc.iscb.platform.core.dc.mq.rabbit;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueManager;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServer;
import kd.isc.iscb.platform.core.dc.mq.PublishedMessage;
import kd.isc.iscb.platform.core.dc.mq.factory.ExternalRabbitFactory;
import kd.isc.iscb.util.misc.StringUtil;

/** Against the RabbitMQ server on 127.0.0.1:5672 (guest/guest). */
class RabbitMQTest {
	/**
	 * The bodies the listeners receive, in arrival order; JUnit makes a new instance, and so a new
	 * queue, for each test.
	 */
	private final BlockingQueue<String> got = new LinkedBlockingQueue<>();

	@BeforeEach
	void seed() {
		Host.reset();
		Host.seed(JSON.parseObject("{'isc_mq_server': [{'id': 1, 'number': 'R', 'type': 'ExternalRabbit', 'server_ip': '127.0.0.1', 'server_port': 5672, 'user': 'guest', 'password': 'guest'},"
				+ " {'id': 2, 'number': 'RB', 'type': 'ExternalRabbit', 'server_ip': ' '}, {'id': 3, 'number': 'RP', 'type': 'ExternalRabbit', 'server_ip': '127.0.0.1', 'server_port': 1}]}"));
	}

	@AfterEach
	void drop() throws Exception {
		MessageQueueManager.remove(1);
		// The default ConnectionFactory reaches the local server with its default login; deleting
		// the queue keeps one test from seeing another's messages.
		try (Connection cn = new ConnectionFactory().newConnection(); Channel channel = cn.createChannel()) {
			channel.queueDelete("isc_test_q");
		}
	}

	@Test
	void listenerGetsWhatIsPublishedUntilDetached() throws Exception {
		MessageQueueServer mq = MessageQueueManager.get(1);
		mq.attachListener("isc_test_q", data -> got.add(new String(data, UTF_8)));
		mq.publish("isc_test_q", new PublishedMessage("order 7".getBytes(UTF_8)));
		assertEquals("order 7", got.poll(10, TimeUnit.SECONDS));
		// After detaching, a publish reaches no listener: nothing arrives within half a second.
		mq.detachListeners();
		mq.publish("isc_test_q", new PublishedMessage("order 8".getBytes(UTF_8)));
		assertNull(got.poll(500, TimeUnit.MILLISECONDS));
	}

	@Test
	void customParamsAndServerSettings() throws Exception {
		MessageQueueServer mq = MessageQueueManager.get(1);
		// With these params the listener's queue receives through the exchange and routing key, so
		// a publish with the same params arrives whatever queue name it gives.
		String viaExchange = "{\"exchange\": \"amq.direct\", \"routingKey\": \"isc_test_key\"}";
		mq.attachListener("isc_test_q", data -> got.add(new String(data, UTF_8)), viaExchange);
		mq.publish("elsewhere", new PublishedMessage("by key".getBytes(UTF_8)), viaExchange);
		assertEquals("by key", got.poll(10, TimeUnit.SECONDS));
		// existQueue true publishes to a queue that must already exist; isc_test_q exists because
		// the listener declared it.
		mq.publish("isc_test_q", new PublishedMessage("existing".getBytes(UTF_8)), "{\"existQueue\": true}");
		assertEquals("existing", got.poll(10, TimeUnit.SECONDS));
		// The string "true" counts as well, and a queue that does not exist fails with the
		// broker's NOT_FOUND error.
		assertTrue(StringUtil.getMessage(assertThrows(RuntimeException.class, () -> mq.publish("isc_test_none", new PublishedMessage(new byte[1]), "{\"existQueue\": \"true\"}"))).contains("NOT_FOUND - no queue 'isc_test_none'"));
		// A blank IP is refused before any connection is tried.
		assertEquals("服务器IP不能为空。", assertThrows(RuntimeException.class, () -> new ExternalRabbitFactory().create(BusinessDataServiceHelper.loadSingle(2, "isc_mq_server"))).getMessage());
		// Port 1 refuses the connection, and getting the server passes that error on.
		assertTrue(StringUtil.getMessage(assertThrows(RuntimeException.class, () -> MessageQueueManager.get(3))).contains("Connection refused"));
	}
}
