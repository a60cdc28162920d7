/*
 * Kafka producer callback that logs the outcome of each sent message: a warning with the
 * exception, or an info line with the record metadata.
 */
package kd.isc.iscb.platform.core.dc.mq.kafka;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.dc.mq.PublishedMessage;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.RecordMetadata;

/**
 * 记录一条消息的发送结果。
 */
class KafkaCallback implements Callback {
	private static Log logger = LogFactory.getLog(KafkaCallback.class);
	private final PublishedMessage msg;

	KafkaCallback(PublishedMessage msg) {
		this.msg = msg;
	}

	@Override
	public void onCompletion(RecordMetadata metadata, Exception e) {
		// A non-null exception means the send failed, and metadata is not used then.
		if (e != null) {
			logger.warn("failed to send message." + msg, e);
		} else {
			logger.info("message sent to " + metadata + ": " + msg);
		}
	}
}
