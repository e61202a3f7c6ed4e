/*
 * Unchecked base for remote-call failures with three nested subclasses, so a catch can take every
 * failure as RpcException or only one kind.
 */
package kd.bos.mservice.common.exception;

/**
 * A remote call failed. The nested kinds tell where: in the caller ({@link RpcClientException}),
 * in the called node ({@link RpcServerException}, also sent back to the caller as the error body),
 * or because no node can take the call ({@link RpcServiceUnavailableException}).
 */
public class RpcException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public RpcException(String message) {
		super(message);
	}

	public RpcException(String message, Throwable cause) {
		super(message, cause);
	}

	public static class RpcClientException extends RpcException {

		private static final long serialVersionUID = 1L;

		/**
		 * A client failure always carries both a message and a cause; there is no constructor
		 * taking only a message.
		 */
		public RpcClientException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	public static class RpcServerException extends RpcException {

		private static final long serialVersionUID = 1L;

		public RpcServerException(String message) {
			super(message);
		}

		public RpcServerException(Throwable cause) {
			// The message is String.valueOf(cause): the cause's toString, or "null" when the cause
			// is null.
			super(String.valueOf(cause), cause);
		}

		public RpcServerException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	public static class RpcServiceUnavailableException extends RpcException {

		private static final long serialVersionUID = 1L;

		/**
		 * Takes only a message and sets no cause.
		 */
		public RpcServiceUnavailableException(String message) {
			super(message);
		}
	}
}
