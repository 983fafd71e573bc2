/*
 * Obtains clients for an application and a target URL: either one shared client created in the
 * background and reached through a ClientFuture, or a client borrowed from a pool and given back
 * afterwards.
 */
package com.taobao.remoting;

import java.net.InetSocketAddress;
import java.util.List;

/**
 * 客户端管理
 */
public interface ClientManager {

	/**
	 * 异步创建(或取得已有的)客户端
	 */
	ClientFuture getAsync(String appName, String targetUrl,
			InetSocketAddress localAddress, List<IOEventListener> listeners,
			List<RequestProcessor<?>> processors);

	/**
	 * 从连接池(大小为URL中的_CONNECTIONNUM)借出客户端
	 */
	Client getPooledClient(String appName, String targetUrl,
			List<IOEventListener> listeners) throws RemotingException;

	/**
	 * In DefaultClientManager the pool is found again from appName and targetUrl, so pass the same
	 * two values that were used to borrow.
	 */
	void returnPooledClient(String appName, String targetUrl, Client client);

	/**
	 * 客户端创建的结果
	 */
	interface ClientFuture {
		String targetUrl();

		boolean cancel();

		boolean isDone();

		boolean isConnected();

		boolean isCancelled();

		/**
		 * 负数无限等待，0不等待；未完成时返回null
		 */
		Client get(long timeoutMs) throws RemotingException,
				InterruptedException;
	}
}
