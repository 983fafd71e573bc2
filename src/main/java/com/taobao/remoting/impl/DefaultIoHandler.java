/*
 * Turns MINA session events into the library's connection model for one DefaultConnectionFactory.
 * sessionCreated builds the DefaultConnection and DefaultClient that later callbacks find through
 * the session. Open and close keep the factory's connection set current and notify lifecycle
 * listeners, and received messages go to the connection's message listener. On read idle it closes
 * connections that stayed silent too long and, on the client side, may send heartbeats.
 * ClientIoHandler only supplies a client key and per-connection listeners, and the non-null key is
 * what marks its connections as client side.
 */
package com.taobao.remoting.impl;

import com.taobao.remoting.IOEventListener;
import com.taobao.remoting.locale.LogResources;
import com.taobao.remoting.util.ConnectionUrl;
import com.taobao.remoting.util.LoggerInit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

/**
 * 服务器端的IO事件处理；客户端见 {@link ClientIoHandler}
 */
class DefaultIoHandler extends IoHandlerAdapter {

	final DefaultConnectionFactory factory;

	DefaultIoHandler(DefaultConnectionFactory _factory) {
		this.factory = _factory;
	}

	/** 服务器端为null */
	String clientKey() {
		return null;
	}

	/** 该连接自己的监听器 */
	List<IOEventListener> connectionListeners() {
		return Collections.emptyList();
	}

	/**
	 * 连接与客户端在此创建，连接完成的ConnectFuture就能找到它们
	 */
	public void sessionCreated(IoSession session) {
		// clientSide is true exactly when clientKey() is non-null, so the server handler's null
		// key yields server-side connections.
		new DefaultConnection(session, factory, null != clientKey(),
				connectionListeners());
		// DefaultConnection.getClient and ConnResponseSerialization find this client through the
		// session.
		new DefaultClient(session, clientKey());
	}

	public void sessionOpened(IoSession session) {
		DefaultConnection conn = DefaultConnection.findBySession(session);
		// Added on open rather than on create, so snapshots list only sessions that have opened.
		factory.connections.add(conn);
		fireLifecycle(conn, true);
	}

	public void sessionClosed(IoSession session) {
		DefaultConnection conn = DefaultConnection.findBySession(session);
		// Removed before the listeners run, so a listener taking a snapshot during the close no
		// longer sees this connection.
		factory.connections.remove(conn);
		// Only DefaultConnection.close sets initClose. Its absence means the peer or an error
		// ended the session, and that case is logged.
		if (null == conn.getAttribute("initClose")) {
			LoggerInit.LOGGER.warn(LogResources.getLog(LogResources.NON_INIT_CLOSE_CONNECTION, conn));
		}
		fireLifecycle(conn, false);
	}

	/**
	 * 先通知工厂的监听器，再通知该连接自己的监听器
	 */
	private void fireLifecycle(DefaultConnection conn, boolean opened) {
		// A fresh list on each event puts the factory's listeners before the connection's own, and
		// later list changes do not affect this pass.
		List<IOEventListener> all = new ArrayList<IOEventListener>(factory.getListeners());
		all.addAll(conn.getConnectionEvtListeners());
		for (IOEventListener listener : all) {
			// Message listeners sit in the same lists and are skipped here.
			if (!(listener instanceof IOEventListener.ConnectionLifecycleListener)) {
				continue;
			}
			if (opened) {
				((IOEventListener.ConnectionLifecycleListener) listener).connectionOpened(conn);
			} else {
				((IOEventListener.ConnectionLifecycleListener) listener).connectionClosed(conn);
			}
		}
	}

	public void messageReceived(IoSession session, Object message) throws Exception {
		DefaultConnection conn = DefaultConnection.findBySession(session);
		conn.msgListener.messageReceived(conn, message);
	}

	/**
	 * 出错的连接被关闭，但不算主动关闭：允许重连
	 */
	public void exceptionCaught(IoSession session, Throwable cause) {
		LoggerInit.LOGGER.error(LogResources.getLog(LogResources.CONNECTION_EXCEPTION,
				DefaultConnection.findBySession(session), cause), cause);
		// Calls session.close() directly instead of conn.close(), so initClose stays unset and
		// sessionClosed treats the close as not deliberate.
		session.close();
	}

	/**
	 * 读空闲达到_MAXREADIDLETIME时关闭连接(客户端用自己的URL, 服务器端用心跳带来的URL);
	 * 否则客户端在_HEARBEAT=true时发送心跳
	 */
	public void sessionIdle(IoSession session, IdleStatus status) {
		// Only reader-idle events are handled; writer-idle and both-idle events return at once.
		if (IdleStatus.READER_IDLE != status) {
			return;
		}
		DefaultConnection conn = DefaultConnection.findBySession(session);
		String url = conn.isClientSide() ? conn.getClient().getConnectionUrl()
				: HeartBeatProcessor.clientTargetUrl(conn);
		// With no URL there are no limits to apply, so nothing is checked or sent.
		if (null == url) {
			return;
		}

		int maxReadIdle = ConnectionUrl.getMaxReadIdle(url);
		// Total read idle is the idle count times the idle interval. For example, an interval of
		// 10 and a count of 3 give 30, which closes the connection when maxReadIdle is 30 or less.
		int readIdle = session.getIdleCount(IdleStatus.READER_IDLE)
				* session.getIdleTime(IdleStatus.READER_IDLE);
		if (readIdle >= maxReadIdle) {
			conn.close(LogResources.getLog(conn.isClientSide() ? LogResources.MAX_READ_IDLE_CLIENT
					: LogResources.MAX_READ_IDLE_SERVER, maxReadIdle));
		} else if (conn.isClientSide()
				&& Boolean.parseBoolean(ConnectionUrl.get(url).getProperty("_HEARBEAT"))) {
			// The heartbeat's future is discarded; a missing reply is left to the next idle check.
			conn.getClient().invokeWithFuture(new ConnectionHeartBeat(url), null);
		}
	}

	/**
	 * 客户端的IO事件处理
	 */
	static class ClientIoHandler extends DefaultIoHandler {

		private final String clientKey;

		private final List<IOEventListener> listeners;

		ClientIoHandler(DefaultConnectionFactory _factory, String _clientKey,
				List<IOEventListener> _listeners) {
			super(_factory);
			this.clientKey = _clientKey;
			this.listeners = _listeners;
		}

		String clientKey() {
			return clientKey;
		}

		List<IOEventListener> connectionListeners() {
			return listeners;
		}
	}
}
