/*
 * On open, reads the client's connection URL, sends it in a one-way heartbeat, and then sets the
 * session's reader-idle time from the same URL; closing does nothing.
 */
package com.taobao.remoting.impl;

import com.taobao.remoting.Connection;
import com.taobao.remoting.IOEventListener;
import com.taobao.remoting.util.ConnectionUrl;

import org.apache.mina.common.IdleStatus;

/**
 * 客户端连接建立时，把URL告诉服务器(服务器据此设置读空闲时间)，并设置本端的读空闲时间
 */
class LCL_negotiateIdleTimeout implements
		IOEventListener.ConnectionLifecycleListener {

	public void connectionOpened(Connection conn) {
		String url = conn.getClient().getConnectionUrl();
		// The idle time is set right after the one-way send, without waiting for the write; the
		// cast below needs a DefaultConnection.
		conn.getClient().oneway(new ConnectionHeartBeat(url));
		((DefaultConnection) conn).getIoSession().setIdleTime(
				IdleStatus.READER_IDLE, ConnectionUrl.getIdleTimeout(url));
	}

	public void connectionClosed(Connection conn) {
	}
}
