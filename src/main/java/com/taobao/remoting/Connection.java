/*
 * Transport connection as the remoting layer sees it: its addresses, the client bound to it,
 * per-connection attributes, its factory and listeners, and message writes with an optional
 * completion listener.
 */
package com.taobao.remoting;

import com.taobao.remoting.impl.DefaultConnectionFactory;

import java.util.List;

import org.apache.mina.common.IoFutureListener;
import org.apache.mina.common.WriteFuture;

/**
 * 传输层连接
 */
public interface Connection {

	String getRemoteAddress();

	int getRemotePort();

	String getLocalAddress();

	Client getClient();

	boolean isClientSide();

	boolean isConnected();

	void setAttribute(String key, Object value);

	Object getAttribute(String key);

	/**
	 * In DefaultConnection this is close(String) with a null cause.
	 */
	void close();

	/** 主动关闭连接，关闭后不重连 */
	void close(String cause);

	DefaultConnectionFactory getConnectionFactory();

	List<IOEventListener> getConnectionEvtListeners();

	WriteFuture write(Object message, IoFutureListener listener);
}
