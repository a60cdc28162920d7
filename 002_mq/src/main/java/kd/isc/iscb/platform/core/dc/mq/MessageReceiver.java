/*
 * Callback that a server calls with each message body it receives on a topic.
 */
package kd.isc.iscb.platform.core.dc.mq;

/**
 * 消息接收者：订阅的主题来了消息时调用。
 */
public interface MessageReceiver {
	void handleMessage(byte[] data) throws Exception;
}
