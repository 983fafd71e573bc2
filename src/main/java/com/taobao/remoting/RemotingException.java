/*
 * Base checked exception for remoting failures; the nested WriteOverFlowException also carries the
 * OverFlowWriteFuture produced when a connection's write buffer was full.
 */
package com.taobao.remoting;

/**
 * 远程调用的异常
 */
public class RemotingException extends Exception {

	private static final long serialVersionUID = 1L;

	public RemotingException(String message) {
		super(message);
	}

	public RemotingException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * 连接的写缓存已满，请求没有写出
	 */
	public static class WriteOverFlowException extends RemotingException {

		private static final long serialVersionUID = 1L;

		/**
		 * Because the field is transient, a deserialized exception returns null from
		 * getWriteFuture.
		 */
		private final transient OverFlowWriteFuture writeFuture;

		public WriteOverFlowException(String message,
				OverFlowWriteFuture _writeFuture) {
			super(message);
			writeFuture = _writeFuture;
		}

		public OverFlowWriteFuture getWriteFuture() {
			return writeFuture;
		}
	}
}
