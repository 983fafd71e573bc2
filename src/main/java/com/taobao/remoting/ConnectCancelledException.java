/*
 * Signals that creating a connection was cancelled before it finished.
 */
package com.taobao.remoting;

/**
 * 连接创建被取消
 */
public class ConnectCancelledException extends RemotingException {

	private static final long serialVersionUID = 1L;

	public ConnectCancelledException(String message) {
		super(message);
	}
}
