/*
 * Holds the bytes to publish, and toString shows them as UTF-8 text for logging.
 */
package kd.isc.iscb.platform.core.dc.mq;

import java.nio.charset.StandardCharsets;

/**
 * 要发布的消息。
 */
public class PublishedMessage {
	/**
	 * The caller's array is stored as it is, so later changes to it show here.
	 */
	private final byte[] data;

	public PublishedMessage(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}

	@Override
	public String toString() {
		return new String(data, StandardCharsets.UTF_8);
	}
}
