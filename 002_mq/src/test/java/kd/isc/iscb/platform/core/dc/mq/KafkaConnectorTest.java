/*
 * Runs the Kafka connector against an in-process broker started once for the whole class. Records
 * seeded into the host give server 1 pointing at the broker, server 2 with a blank address, and
 * publisher 11 for topic isc_orders in group 1. One test sends a message end to end; the other
 * checks address validation, the SASL settings built from a server record, and that a failed
 * connection leaves no admin client thread behind.
 */
package kd.isc.iscb.platform.core.dc.mq;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.dc.mq.factory.ExternalKafkaFactory;
import kd.isc.iscb.platform.core.dc.mq.kafka.KafkaUtil;

class KafkaConnectorTest {
	private static KafkaBroker broker;

	@BeforeAll
	static void start() throws IOException {
		broker = KafkaBroker.start();
		Host.reset();
		// The address has spaces around it, so the connector must trim it; linger.ms 0 makes the
		// producer send each record at once.
		Host.seed(JSON.parseObject("{'isc_mq_server': [{'id': 1, 'number': 'K', 'type': 'ExternalKafka', 'enable': '1', 'bootstrap_servers': ' " + broker.address + " '},"
				+ " {'id': 2, 'number': 'KB', 'type': 'ExternalKafka', 'bootstrap_servers': ' '}],"
				+ " 'isc_mq_publisher': [{'id': 11, 'number': 'isc_orders', 'group': 1, 'custom_config': '{\"linger.ms\": \"0\"}'}]}"));
	}

	@AfterAll
	static void stop() throws IOException {
		// Removes server 1 from the manager before the broker it talks to is closed.
		MessageQueueManager.remove(1);
		broker.close();
	}

	@Test
	void publisherMessageReachesTheListenerOfItsTopic() throws Exception {
		BlockingQueue<String> got = new LinkedBlockingQueue<>();
		// The listener reads from the earliest offset, so it still sees a record written before
		// its subscription takes effect.
		MessageQueueManager.get(1).attachListener("isc_orders", data -> got.add(new String(data, UTF_8)), "{\"auto.offset.reset\": \"earliest\"}");
		// Publishes by publisher id; the record reaches the topic named by the publisher's number,
		// on the server of its group.
		MessageQueueManager.publish(11, "order 7".getBytes(UTF_8));
		assertEquals("order 7", got.poll(30, TimeUnit.SECONDS));
		// The overload without a config string throws UnsupportedOperationException on this
		// server.
		assertThrows(UnsupportedOperationException.class, () -> MessageQueueManager.get(1).attachListener("isc_orders", data -> {}));
	}

	@Test
	void serverRecordGivesAddressAndSaslSettings() {
		DynamicObject blank = BusinessDataServiceHelper.loadSingle(2, "isc_mq_server");
		// A blank bootstrap address is refused with a fixed message.
		assertEquals("连接地址不能为空。", assertThrows(RuntimeException.class, () -> new ExternalKafkaFactory().create(blank)).getMessage());
		Map<String, Object> conf = new HashMap<>();
		// Without a user, no security settings are added.
		KafkaUtil.checkSaslJaas(conf, blank);
		assertTrue(conf.isEmpty(), conf::toString);
		blank.set("user", "alice");
		blank.set("password", "pw");
		// With user and password but no mechanism, PLAIN over SASL_PLAINTEXT is used, and the JAAS
		// line quotes both values.
		KafkaUtil.checkSaslJaas(conf, blank);
		assertEquals("SASL_PLAINTEXT", conf.get("security.protocol"));
		assertEquals("org.apache.kafka.common.security.plain.PlainLoginModule required username=\"alice\" password=\"pw\";", conf.get("sasl.jaas.config"));
		blank.set("mechanism_protocol", "SCRAM-SHA-512");
		blank.set("security_protocol", "SASL_SSL");
		// A mechanism and protocol set on the record are used as given, and SCRAM switches the
		// login module.
		KafkaUtil.checkSaslJaas(conf, blank);
		assertEquals("SASL_SSL", conf.get("security.protocol"));
		assertTrue(conf.get("sasl.jaas.config").toString().startsWith("org.apache.kafka.common.security.scram.ScramLoginModule required"));
		blank.set("mechanism_protocol", "NONE");
		// A mechanism it does not know is refused, with its name in the message.
		assertEquals("不支持的协议机制：NONE", assertThrows(RuntimeException.class, () -> KafkaUtil.checkSaslJaas(conf, blank)).getMessage());
		// credentials the broker refuses fail the connection, and the admin client of the attempt is closed
		blank.set("mechanism_protocol", "PLAIN");
		blank.set("security_protocol", "SASL_PLAINTEXT");
		blank.set("bootstrap_servers", broker.address);
		// Admin client threads are counted before the attempt, so a thread left behind by the
		// failed connection would show up as a difference.
		long admins = adminThreads();
		// The failure message starts with the server's identifiers and a connection-failed notice.
		assertTrue(assertThrows(RuntimeException.class, () -> new ExternalKafkaFactory().create(blank)).getMessage().startsWith("Kafka服务（，KB）连接失败："));
		assertEquals(admins, adminThreads());
	}

	private static long adminThreads() {
		// Counts live threads by the name prefix that Kafka's admin client gives its threads.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("kafka-admin-client-thread")).count();
	}
}
