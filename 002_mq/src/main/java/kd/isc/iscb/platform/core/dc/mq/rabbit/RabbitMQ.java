/*
 * Talks to one RabbitMQ broker for a server record over a single connection opened in the
 * constructor. attachListener gives each topic its own channel with a manually acknowledged
 * consumer and keeps that channel in consumers. detachListeners closes those channels, and close
 * also closes the connection. publish opens a short-lived channel for each message. Custom
 * parameters are JSON and are parsed again on every call.
 */
package kd.isc.iscb.platform.core.dc.mq.rabbit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.MessageProperties;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServer;
import kd.isc.iscb.platform.core.dc.mq.MessageReceiver;
import kd.isc.iscb.platform.core.dc.mq.PublishedMessage;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * RabbitMQ 服务（AMQP）。主题即队列名；自定义参数：exchange（发往该交换机，订阅时把队列绑上去）、
 * routingKey（缺省为主题）、existQueue（队列已存在，原样使用，不声明也不绑定）。
 */
public class RabbitMQ implements MessageQueueServer {
	private static Log logger = LogFactory.getLog(RabbitMQ.class);
	private final DynamicObject cfg;
	private final Connection connection;
	/**
	 * Holds the consumer channels opened by attachListener. It is only used inside synchronized
	 * methods and is emptied by detachListeners.
	 */
	private final List<Channel> consumers = new ArrayList<Channel>();

	public RabbitMQ(ConnectionFactory factory, DynamicObject cfg) {
		this.cfg = cfg;
		try {
			// The connection is opened at once, so an unreachable broker makes the constructor
			// itself fail.
			this.connection = factory.newConnection();
		} catch (Exception e) {
			throw D.e(e);
		}
	}

	@Override
	public DynamicObject getConfig() {
		return cfg;
	}

	@Override
	public long getId() {
		return D.l(cfg.getPkValue());
	}

	@Override
	public void attachListener(String topic, MessageReceiver receiver) {
		attachListener(topic, receiver, null);
	}

	@Override
	public synchronized void attachListener(String topic, MessageReceiver receiver, String customParam) {
		Map<String, Object> custom = custom(customParam);
		try {
			Channel channel = connection.createChannel();
			declare(channel, topic, custom);
			String exchange = D.s(custom.get("exchange"));
			// With existQueue the queue is used as it stands, so no binding is made even when an
			// exchange is given.
			if (exchange != null && !D.x(custom.get("existQueue"))) {
				channel.queueBind(topic, exchange, routingKey(topic, custom));
			}
			// autoAck is false, so each delivery is acknowledged in handleDelivery only after the
			// receiver returns or throws.
			channel.basicConsume(topic, false, new DefaultConsumer(channel) {
				@Override
				public void handleDelivery(String tag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
					// A message that fails is only logged and still acknowledged, as Kafka commits it.
					try {
						receiver.handleMessage(body);
					} catch (Exception e) {
						logger.warn("failed to handle message from " + topic, e);
					}
					// Passing false acknowledges only this delivery tag, not earlier
					// unacknowledged ones.
					getChannel().basicAck(envelope.getDeliveryTag(), false);
				}
			});
			consumers.add(channel);
			logger.info("RabbitMQ queue (" + topic + ") consumer attached");
		} catch (IOException e) {
			throw D.e(e);
		}
	}

	@Override
	public synchronized void detachListeners() {
		for (Channel channel : consumers) {
			try {
				// Closing a channel ends its consumer. A failure is only logged, so the remaining
				// channels still get closed.
				channel.close();
			} catch (Exception e) {
				logger.warn("failed to close consumer channel.", e);
			}
		}
		consumers.clear();
	}

	@Override
	public void publish(String topic, PublishedMessage msg) {
		publish(topic, msg, null);
	}

	@Override
	public void publish(String topic, PublishedMessage msg, String customParam) {
		Map<String, Object> custom = custom(customParam);
		// Each publish gets a fresh channel that try-with-resources closes, so concurrent
		// publishes never share a channel.
		try (Channel channel = connection.createChannel()) {
			String exchange = D.s(custom.get("exchange"));
			// Without an exchange the message goes through the default exchange, which routes by
			// queue name, so the queue must exist first.
			if (exchange == null) {
				declare(channel, topic, custom);
			}
			// For example, with no exchange the message goes to exchange "" with routing key
			// topic. With exchange "ex" and no routingKey the key is topic, and with routingKey
			// "k" it is "k". The message is sent persistent.
			channel.basicPublish(exchange == null ? "" : exchange, exchange == null ? topic : routingKey(topic, custom), MessageProperties.PERSISTENT_BASIC, msg.getData());
			logger.info("RabbitMQ message sent to " + topic + ": " + msg);
		} catch (Exception e) {
			throw D.e(e);
		}
	}

	/** The queue named topic: only checked when it exists already, else declared durable. */
	private static void declare(Channel channel, String topic, Map<String, Object> custom) throws IOException {
		if (D.x(custom.get("existQueue"))) {
			// A passive declare throws when the queue is missing instead of creating it.
			channel.queueDeclarePassive(topic);
		} else {
			channel.queueDeclare(topic, true, false, false, null);
		}
	}

	private static String routingKey(String topic, Map<String, Object> custom) {
		String key = D.s(custom.get("routingKey"));
		return key == null ? topic : key;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> custom(String customParam) {
		Object custom = Json.toObject(customParam);
		// When parsing gives null, an empty map is used, so lookups such as exchange give null.
		return custom == null ? Collections.<String, Object>emptyMap() : (Map<String, Object>) custom;
	}

	@Override
	public synchronized void close() {
		detachListeners();
		try {
			connection.close();
		} catch (Exception e) {
			logger.warn("failed to close connection.", e);
		}
	}
}
