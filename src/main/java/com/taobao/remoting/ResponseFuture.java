/*
 * Handle for a pending asynchronous reply, identified by its request id.
 */
package com.taobao.remoting;

/**
 * 异步调用的响应
 */
public interface ResponseFuture {

	/** get(long)在超时前没有收到响应时返回的标记 */
	Object ASYN_NOT_DONE = new Object();

	long requestId();

	boolean isDone();

	Object get() throws RemotingException, InterruptedException;

	/**
	 * 负数无限等待，0不等待
	 */
	Object get(long timeout) throws RemotingException, TimeoutException,
			InterruptedException;
}
