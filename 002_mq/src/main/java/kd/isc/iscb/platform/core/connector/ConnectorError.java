/*
 * Holds connector error messages as localized format strings. create fills the placeholders in
 * order and wraps the cause in an IscBizException; for Kafka, the three %s are the server name,
 * number and cause.
 */
package kd.isc.iscb.platform.core.connector;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 连接器的错误：按参数格式化的消息。
 */
public enum ConnectorError {
	/** args: server name, number, cause */
	KAFKA_CONNECT_ERROR(ResManager.loadKDString("Kafka服务（%s，%s）连接失败：%s", "ConnectorError_0", "isc-iscb-platform-core"));

	private final String message;

	ConnectorError(String message) {
		this.message = message;
	}

	public RuntimeException create(Throwable cause, Object... args) {
		return new IscBizException(String.format(message, args), cause);
	}
}
