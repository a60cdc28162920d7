// Stand-in for the host (kd.bos): the host's unchecked exception with an error code.
package kd.bos.exception;

public class KDException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public KDException(Throwable cause, ErrorCode code, Object... args) {
		super(code.getCode() + ": " + (args.length == 0 ? code.getMessage() : String.format(String.valueOf(code.getMessage()), args)), cause);
	}
}
