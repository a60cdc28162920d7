package kd.isc.iscb.platform.core.dc.mq;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 消息队列服务：一条 isc_mq_server 记录连上的服务器。
 */
public interface MessageQueueServer {
	DynamicObject getConfig();

	long getId();

	void attachListener(String topic, MessageReceiver receiver);

	void attachListener(String topic, MessageReceiver receiver, String customParam);

	void detachListeners();

	void publish(String topic, PublishedMessage msg);

	void publish(String topic, PublishedMessage msg, String customParam);

	/** Lets go of the server's connections; a server that holds none keeps this. */
	default void close() {
	}
}
