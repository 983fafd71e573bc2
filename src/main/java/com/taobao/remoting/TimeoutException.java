/*
 * Raised when no response arrives in time.
 */
package com.taobao.remoting;

/**
 * 响应超时
 */
public class TimeoutException extends RemotingException {

	private static final long serialVersionUID = 1L;

	public TimeoutException(String message) {
		super(message);
	}
}
