/*
 * Unchecked, so it passes through callers with no throws clause. The second constructor keeps the
 * underlying cause.
 */
package kd.isc.iscb.util.except;

/**
 * 业务异常：消息即给用户看的说明。
 */
public class IscBizException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public IscBizException(String message) {
		super(message);
	}

	public IscBizException(String message, Throwable cause) {
		super(message, cause);
	}
}
