/*
 * Holds three keyed caches built on SharedResourcesInit. They keep one ClientConnectionFactory per
 * app name, one asynchronous single-client future per client key, and one commons-pool
 * GenericObjectPool per app name and URL. Single-client futures and pooled clients both get their
 * factory through getConnectionFactory, so all clients of one app share a factory. The validate
 * hooks reject a finished future whose client failed or closed, and reject a null pool.
 */
package com.taobao.remoting.impl;

import com.taobao.remoting.Client;
import com.taobao.remoting.ClientManager;
import com.taobao.remoting.IOEventListener;
import com.taobao.remoting.RemotingException;
import com.taobao.remoting.util.ConnectionUrl;
import com.taobao.remoting.util.LoggerInit;
import com.taobao.remoting.util.ResourceInvalidException;
import com.taobao.remoting.util.SharedResourcesInit;
import com.taobao.remoting.util.UnsafeCast;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * 管理客户端连接
 * 
 */
class RepositoryManager {

	static private class ConnectionFactoryFactory extends
			SharedResourcesInit<ClientConnectionFactory> {

		@Override
		protected boolean isSingletonResource() {
			return false;
		}

		@Override
		protected void validate(ClientConnectionFactory client) {
		}

		@Override
		protected ClientConnectionFactory keyedInitResource(String appName,
				Object attachment) {
			return new ClientConnectionFactory(appName);
		}
	}

	public RepositoryManager() {
		factoryFactory = new ConnectionFactoryFactory();
	}

	ClientConnectionFactory getConnectionFactory(String appName) {
		// Retries without pause until the repository returns a factory, so this method never
		// returns null or throws. A lasting failure keeps the loop going.
		while (true) {
			try {
				return factoryFactory.getResource(appName, null);
			} catch (Exception ire) {
				// 失败时重试
			}
		}
	}

	Map<String, ClientConnectionFactory> clientFactorySnapshot()
			throws Exception {
		return factoryFactory.resourcesSnapshot();
	}

	private final ConnectionFactoryFactory factoryFactory;

	private class SingleClientFutureRepository extends
			SharedResourcesInit<ClientManager.ClientFuture> {

		@Override
		protected boolean isSingletonResource() {
			return false;
		}

		@Override
		protected ClientManager.ClientFuture keyedInitResource(String clientKey,
				Object attachment) {
			Object[] tmp = ClientKeyUtil.parseClientKey(clientKey);
			String appName = (String) tmp[0];
			String targetUrl = (String) tmp[1];
			InetSocketAddress localAddress = (InetSocketAddress) tmp[2];
			List<IOEventListener> listeners = UnsafeCast.cast(attachment);
			// Waits until the app's factory is available, then returns the future of its
			// asynchronous connect, built with the listeners passed as the attachment.
			ClientConnectionFactory factory = getConnectionFactory(appName);
			return factory.createClientAsync(targetUrl, localAddress, listeners);
		}

		@Override
		protected void validate(ClientManager.ClientFuture f) throws ResourceInvalidException {
			// A pending future counts as valid, so callers share the attempt in progress.
			if (!f.isDone())
				return;

			try {
				// Invalid if the attempt ended with an exception or the client has since
				// disconnected. An interrupt is ignored, and the future then counts as valid.
				Client client = f.get(0); // 不可能抛出TimeoutException
				if (!client.isConnected())
					throw new ResourceInvalidException("连接[" + f.targetUrl()
							+ "]已关闭.");
			} catch (RemotingException re) {
				throw new ResourceInvalidException(re);
			} catch (InterruptedException ire) {
				// 忽略
			}
		}

	}

	private final SingleClientFutureRepository singleClientFutureRepo = new SingleClientFutureRepository();

	ClientManager.ClientFuture getSingleClientAsync(String singleClientKey,
			List<IOEventListener> listeners) {
		// An interrupt retries the lookup. An ExecutionException from building the future becomes
		// a FailedClientFuture that carries its message and cause, with an empty target URL.
		while (true) {
			try {
				return singleClientFutureRepo.getResource(singleClientKey,
						listeners);
			} catch (InterruptedException ire) {
				// 被中断时重试
			} catch (ExecutionException ee) {
				return new FailedClientFuture("", new RemotingException(ee
						.getMessage(), ee.getCause()));
			} catch (ResourceInvalidException e) {
				// 不应该有这种异常
				return new FailedClientFuture("", (RemotingException) e
						.getCause());
			}
		}
	}

	// 管理连接池
	private class ClientPoolRepository extends
			SharedResourcesInit<GenericObjectPool> {

		@Override
		protected boolean isSingletonResource() {
			return false;
		}

		@Override
		protected GenericObjectPool keyedInitResource(String poolKey,
				Object attachment) {
			// Example: the key "app#url" with _CONNECTIONNUM 4 gives a pool of at most 4 active
			// clients and tries to open 4 up front.
			String[] temp = parsePoolKey(poolKey);
			String appName = temp[0];
			String url = temp[1];
			ConnectionUrl urlObj = ConnectionUrl.get(url);
			int count = Integer.parseInt(urlObj
					.getProperty("_CONNECTIONNUM"));

			List<IOEventListener> listeners = UnsafeCast.cast(attachment);

			GenericObjectPool clientPool = new GenericObjectPool(
					new PoolableClientFactory(url, appName, listeners));
			// Each borrow runs validateObject, so a disconnected client is discarded instead of
			// handed out.
			clientPool.setTestOnBorrow(true);
			clientPool.setMaxActive(count);
			// A negative maxIdle means no cap on idle clients, so returned clients stay in the
			// pool.
			clientPool.setMaxIdle(-1);
			clientPool.setMinIdle(-1);

			try {
				// Prefill stops at the first failure. The error is logged, and the pool is
				// returned holding however many clients were made; borrows below maxActive create
				// more through makeObject.
				for (int i = 0; i < count; i++)
					clientPool.addObject();
			} catch (Exception e) {
				LoggerInit.LOGGER.error(new StringBuilder("预先创建连接池连接失败[")
						.append(url).append("], ").append(e.getMessage())
						.toString());
			}

			return clientPool;
		}

		@Override
		protected void validate(GenericObjectPool clientPool)
				throws ResourceInvalidException {
			// Only a null pool is rejected; dead clients inside a pool are handled by the
			// borrow-time test instead.
			if (null == clientPool)
				throw new ResourceInvalidException(new NullPointerException());
		}

		/**
		 * parsePoolKey recovers both parts only when neither contains '#'.
		 */
		private String getPoolKey(String appName, String url) {
			return appName + "#" + url;
		}

		private String[] parsePoolKey(String clientKey) {
			return clientKey.split("#");
		}
	}

	private final ClientPoolRepository clientPoolRepo = new ClientPoolRepository();

	String getClientPoolKey(String appName, String url) {
		return clientPoolRepo.getPoolKey(appName, url);

	}

	GenericObjectPool getClientPool(String clientPoolKey,
			List<IOEventListener> listeners) throws Exception {
		return clientPoolRepo.getResource(clientPoolKey, listeners);
	}

	/**
	 * A commons-pool adapter that creates, checks and destroys pooled Clients for one app and URL,
	 * all through that app's shared ClientConnectionFactory.
	 */
	class PoolableClientFactory implements PoolableObjectFactory {
		private final String url;
		private final String appName;
		private final List<IOEventListener> listeners;
		private ClientConnectionFactory factory;

		PoolableClientFactory(String _url, String _appName,
				List<IOEventListener> _listeners) {
			url = _url;
			appName = _appName;
			listeners = _listeners;

			try {
				factory = getConnectionFactory(appName);
			} catch (Exception ire) {
			}
		}

		public Object makeObject() throws RemotingException, InterruptedException {
			// Pooled clients are created with no local address and with the listeners given when
			// the pool was built.
			return factory.createClient(url, null, listeners);
		}

		public void destroyObject(Object obj) {
			Client client = (Client) obj;
			// 因连接池自身没有统一释放资源，池中的连接应在此销毁
			client.destroy("PoolableClientFactory.destroyObject()");
		}

		public boolean validateObject(Object obj) {
			// A client counts as valid only while it is connected; this is the check enabled by
			// setTestOnBorrow.
			return ((null != obj) && (((Client) obj).isConnected()));
		}

		// 释放的连接还要使用
		public void activateObject(Object obj) {

		}

		public void passivateObject(Object obj) {
		}

	}
}
