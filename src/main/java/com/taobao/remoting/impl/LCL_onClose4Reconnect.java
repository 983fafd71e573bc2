/*
 * Schedules a reconnect when a client-side connection closes. The constructor takes the
 * ReconnectManager from the current client manager. Remoting.clientMgr() must therefore already
 * return a DefaultClientManager when this listener is created.
 */
package com.taobao.remoting.impl;

import com.taobao.remoting.Connection;
import com.taobao.remoting.IOEventListener;
import com.taobao.remoting.Remoting;

import java.net.InetSocketAddress;
import java.util.List;

class LCL_onClose4Reconnect implements
		IOEventListener.ConnectionLifecycleListener {

	LCL_onClose4Reconnect() {
		DefaultClientManager clientMgr = (DefaultClientManager) Remoting
				.clientMgr();
		reconnectMgr = clientMgr.reconnectMgr;
	}

	private final ReconnectManager reconnectMgr;

	public void connectionOpened(Connection conn) {
	}

	public void connectionClosed(Connection conn) {
		// 只有客户端连接才可能需要重连
		if (!conn.isClientSide()) {
			return;
		}

		// 初始化连接时失败不需要重连
		if (null != conn.getAttribute("initClose")) {
			return;
		}

		// The client key holds the app name, target URL and local address. These are reused for
		// the new attempt, together with this connection's listeners.
		String clientKey = conn.getClient().getClientKey();
		Object[] tmp = ClientKeyUtil.parseClientKey(clientKey);

		String appName = (String) tmp[0];
		String targetUrl = (String) tmp[1];
		InetSocketAddress localAddress = (InetSocketAddress) tmp[2];

		List<IOEventListener> ioListeners = conn.getConnectionEvtListeners();

		// The manager declines when the URL has no auto-reconnect set or a task for the same key
		// already exists.
		reconnectMgr.addReconnectTask(appName, targetUrl, localAddress,
				ioListeners);
	}

}
