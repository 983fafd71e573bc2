/*
 * Server side of the remoting layer. It is started and stopped, takes request processors and
 * listeners, and can push data back to connected clients by group name. It either sends to one
 * connection per group or to every connection in a group, one-way or with a combined callback. A
 * pluggable GroupConnectionStrategy chooses a connection within a group.
 */
package com.taobao.remoting;

import java.util.Map;

/**
 * 服务器：按请求类分派请求，并可按连接组回调客户端
 */
public interface Server {

	void start() throws RemotingException;

	void stop();

	void addListener(IOEventListener listener);

	void registerProcessor(RequestProcessor<?> processor);

	/** 每组选一个连接发送该组的数据，全部响应后回调一次 */
	void sendToGroups(Map<String, Object> groupDatas,
			ResponseCallback.GroupRandomResponseCallback callback,
			long timeout, Object... callbackArgs) throws RemotingException;

	void sendToGroupOneway(String group, Object payload)
			throws RemotingException;

	void sendToGroupAllOneway(String group, Object payload, byte protocol);

	void sendToGroupAllCallback(String group, Object payload,
			ResponseCallback.MultiResponseCallback totalCallback,
			byte protocol, long waitTimeoutMs);

	/**
	 * Sends a request over one given connection and returns a future for its reply.
	 */
	ResponseFuture invokeWithFuture(Object appRequest, Connection connection,
			long waitTimeoutMs, byte protocol) throws RemotingException;

	int getPort();

	String getBindIp();

	boolean isStarted();

	boolean isStopped();

	void setGroupConnectionStrategy(GroupConnectionStrategy strategy);

	/**
	 * 在一个组中选择连接的策略
	 */
	interface GroupConnectionStrategy {
		/** 组内没有连接时返回null */
		Connection getConnection(String group);
	}
}
