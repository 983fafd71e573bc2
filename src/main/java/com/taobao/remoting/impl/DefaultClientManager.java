/*
 * Default ClientManager. Clients are kept in a RepositoryManager under keys built from the
 * application name and the target URL. Single clients are created asynchronously and shared per
 * key. Pooled clients are borrowed from, and returned to, a pool found by a pool key. The class
 * also owns the shared single-threaded timer.
 */
package com.taobao.remoting.impl;

import com.taobao.remoting.Client;
import com.taobao.remoting.ClientManager;
import com.taobao.remoting.IOEventListener;
import com.taobao.remoting.RemotingException;
import com.taobao.remoting.RequestProcessor;
import com.taobao.remoting.locale.LogResources;
import com.taobao.remoting.util.LoggerInit;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * ClientManager的默认实现
 */
public class DefaultClientManager implements ClientManager {

	/** 响应超时、重连与写队列统计共用的定时器(守护线程) */
	static final ScheduledExecutorService timer = Executors
			.newSingleThreadScheduledExecutor(daemonThreads("taobao.remoting.timer"));

	/** 创建守护线程，不阻止JVM退出 */
	static ThreadFactory daemonThreads(final String name) {
		// Every thread made by one factory gets the same name, so threads of one pool cannot be
		// told apart by name.
		return new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, name);
				t.setDaemon(true);
				return t;
			}
		};
	}

	final ReconnectManager reconnectMgr = new ReconnectManager();

	private final RepositoryManager repository = new RepositoryManager();

	/**
	 * 处理器注册到该应用的连接工厂(服务器可以回调客户端)；同一客户端标识共用一个ClientFuture
	 */
	public ClientFuture getAsync(String appName, String targetUrl,
			InetSocketAddress localAddress, List<IOEventListener> listeners,
			List<RequestProcessor<?>> processors) {
		// Processors go to the connection factory shared by appName, not to one client. They are
		// registered before the client lookup, even when an existing ClientFuture is returned.
		if (null != processors) {
			ClientConnectionFactory factory = repository
					.getConnectionFactory(appName);
			for (RequestProcessor<?> processor : processors) {
				factory.registerProcessor(processor);
			}
		}
		// localAddress is part of the key input along with appName and targetUrl, so the local
		// bind address takes part in deciding which client is shared.
		return repository.getSingleClientAsync(ClientKeyUtil.singleClientKey(
				appName, targetUrl, localAddress), listeners);
	}

	public Client getPooledClient(String appName, String targetUrl,
			List<IOEventListener> listeners) throws RemotingException {
		try {
			// The pool is looked up on every borrow and the listeners are passed along each time.
			// Any exception from the lookup or the borrow is wrapped in a RemotingException whose
			// message names targetUrl.
			return (Client) repository.getClientPool(
					repository.getClientPoolKey(appName, targetUrl), listeners)
					.borrowObject();
		} catch (Exception e) {
			throw new RemotingException(LogResources.getLog(LogResources.GET_CONNECT_FAIL,
					targetUrl), e);
		}
	}

	public void returnPooledClient(String appName, String targetUrl,
			Client client) {
		try {
			// null listeners are passed because the pool is only being found again here. A failure
			// to return is logged and never thrown, so the caller cannot tell that the client was
			// not returned.
			repository.getClientPool(
					repository.getClientPoolKey(appName, targetUrl), null)
					.returnObject(client);
		} catch (Exception e) {
			LoggerInit.LOGGER.warn(e.getMessage(), e);
		}
	}
}
