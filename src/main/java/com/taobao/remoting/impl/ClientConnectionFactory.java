/*
 * Builds client connections over a MINA SocketConnector and returns a future for each one.
 * createClient blocks on createClientAsync. createClientAsync derives a client key from the app
 * name, target URL and optional local address. It then configures the socket (manual thread model,
 * connect timeout, no Nagle delay, the shared codec filter) and starts the connect with a
 * ClientIoHandler that carries this factory, the key and the listeners. The connector is built
 * once per factory and is reused for every connect.
 */
package com.taobao.remoting.impl;

import com.taobao.remoting.Client;
import com.taobao.remoting.ClientManager;
import com.taobao.remoting.Connection;
import com.taobao.remoting.IOEventListener;
import com.taobao.remoting.RemotingException;
import com.taobao.remoting.util.ConnectionUrl;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

/**
 * 客户端连接工厂的实现类
 * 
 */
class ClientConnectionFactory extends DefaultConnectionFactory {

	private static final long serialVersionUID = 1L;

	private final String appName;

	private final SocketConnector connector;

	ClientConnectionFactory(String _appName) {
		this.appName = _appName;
		// Both listeners are registered at construction, so they are in place before any
		// connection is created.
		this.addListener(new LCL_negotiateIdleTimeout());
		this.addListener(new LCL_onClose4Reconnect());
		this.connector = new SocketConnector(processorCount, IO_THREAD_POOL);
	}

	Client createClient(String targetUrl, InetSocketAddress localAddress,
			List<IOEventListener> ioListeners) throws RemotingException,
			InterruptedException {
		// A timeout of -1 makes ClientFutureImpl.get join without a limit, so this call blocks
		// until the connect succeeds, fails or is cancelled.
		return createClientAsync(targetUrl, localAddress, ioListeners).get(-1);
	}

	ClientManager.ClientFuture createClientAsync(String url,
			List<IOEventListener> ioListeners) {
		return createClientAsync(url, null, ioListeners);
	}

	/**
	 * 创建客户端连接代理，并返回ClientFuture对象.<br>
	 * <p>
	 * <strong>注意：</strong><br>
	 * <ul>
	 * <li>若其后会有创建成功的事件回调，则需要把创建回调事件的监听器加入到这里来。</li>
	 * <li>若是支持远程重连，则需要保证重连事件通知的客户端对象与本次创建的客户端对象是同一对象。</li>
	 * </ul>
	 */
	ClientManager.ClientFuture createClientAsync(String targetUrl,
			InetSocketAddress localAddress, List<IOEventListener> ioListeners) {
		// 计算客户端的标识
		String clientKey = ClientKeyUtil.singleClientKey(this.appName,
				targetUrl, localAddress);

		// The caller's list is copied, so later changes to it do not reach the handler; a null
		// list becomes an empty one.
		List<IOEventListener> copyListeners = new ArrayList<IOEventListener>();
		if (null != ioListeners) {
			copyListeners.addAll(ioListeners);
		}

		SocketConnectorConfig cfg = new SocketConnectorConfig();
		// 手工管理处理线程的调度
		cfg.setThreadModel(ThreadModel.MANUAL);
		// 连接超时数
		long timeoutMs = Math.max(ConnectionUrl.getConnectTimeout(targetUrl),
				1000L);
		// The conversion to whole seconds truncates: a 2500 ms URL timeout gives 2 s, and the max
		// above raises anything under 1000 ms to 1 s.
		long timeoutSeconds = timeoutMs / 1000L;
		cfg.setConnectTimeout(timeoutSeconds > Integer.MAX_VALUE ? Integer.MAX_VALUE
				: (int) timeoutSeconds);
		// 设定禁用Nagle算法
		cfg.getSessionConfig().setTcpNoDelay(true);

		cfg.getFilterChain().addLast("objectserialize", CODEC_FILTER);

		// 创建连接
		ConnectFuture minaConnectFuture = this.connector.connect(
				ConnectionUrl.socketAddr(targetUrl), localAddress,
				new DefaultIoHandler.ClientIoHandler(this, clientKey,
						copyListeners), cfg);
		return new ClientFutureImpl(targetUrl, minaConnectFuture);
	}

	void closeAllClients() {
		for (Connection conn : this.allConnectionSnapshot()) {
			conn
					.close("测试专用。关闭该连接工厂内的所有连接");
		}
	}// ~ closeAllClients()
}
