/*
 * Wraps a MINA IoSession as a Connection and stores itself in a session attribute, so IO callbacks
 * can get from the session back to it. Queries for addresses, connected state and attributes read
 * straight through to the session. close flags the session as closed on purpose before closing it.
 * write stops queuing once the session's pending bytes pass the limit.
 */
package com.taobao.remoting.impl;

import com.taobao.remoting.Client;
import com.taobao.remoting.Connection;
import com.taobao.remoting.IOEventListener;
import com.taobao.remoting.OverFlowWriteFuture;
import com.taobao.remoting.locale.LogResources;
import com.taobao.remoting.util.LoggerInit;

import java.net.InetSocketAddress;
import java.util.List;

import org.apache.mina.common.IoFutureListener;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;

/**
 * 基于mina session的连接
 */
public class DefaultConnection implements Connection {

	/** 存放于mina session中的标识字段[用于session与Connection的对应] */
	private static final String SESSION_2_CONNECTION = "session2connection";

	/** 未写出的字节数超过该值时，不再写入(写缓存已满) */
	static final int MAX_SCHEDULED_WRITE_BYTES = 16 * 1024 * 1024;

	/**
	 * Returns null for a session that has not passed through the constructor, since only the
	 * constructor sets this attribute.
	 */
	public static DefaultConnection findBySession(IoSession session) {
		return (DefaultConnection) session.getAttribute(SESSION_2_CONNECTION);
	}

	private final IoSession session;

	private final DefaultConnectionFactory factory;

	private final boolean clientSide;

	private final List<IOEventListener> listeners;

	/** 处理该连接上收到的消息 */
	final DefaultMsgListener msgListener = new DefaultMsgListener();

	/** 最后一次请求对应的序列化协议 */
	private volatile byte lastRequestProtocol;

	/**
	 * DefaultIoHandler.sessionCreated builds one of these for each session. Because the
	 * constructor registers itself on the session, creating it is enough to link the two.
	 */
	DefaultConnection(IoSession _session, DefaultConnectionFactory _factory,
			boolean _clientSide, List<IOEventListener> _listeners) {
		this.session = _session;
		this.factory = _factory;
		this.clientSide = _clientSide;
		this.listeners = _listeners;
		this.session.setAttribute(SESSION_2_CONNECTION, this);
	}

	public IoSession getIoSession() {
		return this.session;
	}

	void setLastRequestProtocol(byte protocol) {
		this.lastRequestProtocol = protocol;
	}

	public String getRemoteAddress() {
		// Requires the session address to be an InetSocketAddress, as with socket transports; any
		// other address type throws ClassCastException.
		return ((InetSocketAddress) session.getRemoteAddress()).getAddress()
				.getHostAddress();
	}

	public int getRemotePort() {
		return ((InetSocketAddress) session.getRemoteAddress()).getPort();
	}

	public String getLocalAddress() {
		return ((InetSocketAddress) session.getLocalAddress()).getAddress()
				.getHostAddress();
	}

	public Client getClient() {
		// Found through the session, where DefaultIoHandler.sessionCreated registers a
		// DefaultClient. Server-side sessions get one too, with a null key.
		return DefaultClient.findBySession(session);
	}

	public boolean isClientSide() {
		return this.clientSide;
	}

	public boolean isConnected() {
		return session.isConnected();
	}

	public void setAttribute(String key, Object value) {
		session.setAttribute(key, value);
	}

	public Object getAttribute(String key) {
		return session.getAttribute(key);
	}

	public void close() {
		// Passes a null cause, so the close still counts as deliberate.
		close(null);
	}

	/**
	 * 主动关闭，标记"initClose"，因此不会重连
	 */
	public void close(String cause) {
		// Must be set before session.close(): sessionClosed checks this flag to tell a deliberate
		// close from a dropped one, and warns only when the flag is absent.
		session.setAttribute("initClose", Boolean.TRUE);
		LoggerInit.LOGGER.warn(LogResources.getLog(LogResources.INIT_CLOSE_CONNECTION, this,
				cause));
		session.close();
	}

	public DefaultConnectionFactory getConnectionFactory() {
		return this.factory;
	}

	public List<IOEventListener> getConnectionEvtListeners() {
		return this.listeners;
	}

	/**
	 * 请求在写出前绑定本连接的客户端；写缓存已满时返回OverFlowWriteFuture
	 */
	public WriteFuture write(Object message, IoFutureListener listener) {
		if (message instanceof ConnectionRequest) {
			((ConnectionRequest) message).setClient(getClient());
		}
		// The check counts only bytes already queued, not this message, so one large message can
		// still push the queue past the limit. Once more than 16 * 1024 * 1024 = 16777216 bytes
		// are pending, nothing is written and the returned future is already done with
		// written=false.
		WriteFuture wf = session.getScheduledWriteBytes() > MAX_SCHEDULED_WRITE_BYTES ? new OverFlowWriteFuture(
				session)
				: session.write(message);
		// For an OverFlowWriteFuture the listener is added to a future that has already finished.
		if (null != listener) {
			wf.addListener(listener);
		}
		return wf;
	}

	public String toString() {
		// Shows the raw local and remote socket addresses as local -> remote.
		return "Connection[" + session.getLocalAddress() + " -> "
				+ session.getRemoteAddress() + "]";
	}
}
