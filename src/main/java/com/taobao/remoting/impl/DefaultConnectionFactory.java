/*
 * Base for server and client connection factories. It holds listeners, request processors and the
 * set of open connections. The constructor registers the heartbeat processor and two built-in
 * lifecycle listeners before any that callers add. The static IO thread pool, codec filter and
 * processor count are shared by every factory.
 */
package com.taobao.remoting.impl;

import com.taobao.remoting.Connection;
import com.taobao.remoting.IOEventListener;
import com.taobao.remoting.RequestProcessor;
import com.taobao.remoting.serialize.impl.CodecFilterBase;
import com.taobao.remoting.util.ProcessorUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 服务器与客户端连接工厂的基类：保存监听器、请求处理器和该工厂的连接
 */
public class DefaultConnectionFactory {

	/** IO处理线程数 */
	static final int processorCount = Runtime.getRuntime()
			.availableProcessors() + 1;

	/** 所有连接工厂共用的IO线程池 */
	static final Executor IO_THREAD_POOL = Executors.newCachedThreadPool(DefaultClientManager
			.daemonThreads("taobao.remoting.io"));

	/** 所有连接工厂共用的编解码过滤器 */
	static final CodecFilterBase CODEC_FILTER = new CodecFilterBase();

	/**
	 * A copy-on-write list lets IO threads iterate the listeners while other threads add to it,
	 * without locking.
	 */
	private final List<IOEventListener> listeners = new CopyOnWriteArrayList<IOEventListener>();

	private final ProcessorUtil processors = new ProcessorUtil();

	/** 由DefaultIoHandler在连接打开/关闭时维护 */
	final Set<Connection> connections = new CopyOnWriteArraySet<Connection>();

	/**
	 * Registered first, so when listeners are fired in list order these run before any added
	 * later.
	 */
	public DefaultConnectionFactory() {
		registerProcessor(HeartBeatProcessor.instance);
		addListener(new LCL_AliveSessionsListener());
		addListener(new LCL_onClose4PendingRequest());
	}

	public void addListener(IOEventListener listener) {
		listeners.add(listener);
	}

	List<IOEventListener> getListeners() {
		return listeners;
	}

	public void registerProcessor(RequestProcessor<?> processor) {
		processors.registerProcessor(processor);
	}

	public RequestProcessor<?> findProcessor(Class<?> appRequestClazz) {
		return processors.findProcessor(appRequestClazz);
	}

	public Collection<Connection> allConnectionSnapshot() {
		// The copy is a stable list that the caller can keep while connections open and close.
		return new ArrayList<Connection>(connections);
	}

	/**
	 * 属性"group"为该组名的连接；组名由服务器端的处理器设置
	 */
	public Collection<Connection> groupConnectionSnapshot(String group) {
		// A new list on each call, built by filtering the live set.
		List<Connection> result = new ArrayList<Connection>();
		for (Connection conn : connections) {
			// Calling equals on the argument means connections with no group attribute (null) are
			// skipped; a null group argument throws NullPointerException.
			if (group.equals(conn.getAttribute("group"))) {
				result.add(conn);
			}
		}
		return result;
	}
}
