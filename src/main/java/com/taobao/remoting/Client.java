/*
 * Defines the calling side of a remote link: a request can be sent and waited on, returned as a
 * future, answered through a callback, or written one-way with no reply. The deprecated invoke
 * forms take a bare timeout instead of a RequestControl.
 */
package com.taobao.remoting;

import com.taobao.remoting.impl.ConnectionResponse;

import org.apache.mina.common.WriteFuture;

/**
 * 与远程目标通信的客户端
 */
public interface Client {

	/**
	 * Can throw InterruptedException, so the calling thread may block while waiting for the reply.
	 */
	Object invokeWithSync(Object appRequest, RequestControl control)
			throws RemotingException, InterruptedException;

	ResponseFuture invokeWithFuture(Object appRequest, RequestControl control);

	void invokeWithCallback(Object appRequest, ResponseCallback callback,
			RequestControl control);

	void oneway(Object appRequest);

	/**
	 * Unlike oneway(Object), this form returns the WriteFuture, so the caller can check whether
	 * the message was actually written.
	 */
	WriteFuture oneway(Object appRequest, RequestControl control);

	@Deprecated
	Object invoke(Object appRequest) throws RemotingException,
			InterruptedException;

	@Deprecated
	Object invoke(Object appRequest, long timeoutMs) throws RemotingException,
			InterruptedException;

	@Deprecated
	void invoke(Object appRequest, ResponseCallback callback);

	@Deprecated
	void invoke(Object appRequest, ResponseCallback callback, long timeoutMs);

	@Deprecated
	ResponseFuture invokeWithFuture(Object appRequest);

	boolean isConnected();

	@Deprecated
	void destroy();

	/** 关闭客户端，不再重连 */
	void destroy(String cause);

	String getClientKey();

	String getConnectionUrl();

	/** 响应返回，没有等待该响应的请求时返回false */
	boolean putResponse(ConnectionResponse connResp);
}
