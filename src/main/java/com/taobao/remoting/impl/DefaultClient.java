/*
 * A client proxy bound to one MINA session. It stores itself as a session attribute so that
 * findBySession can map traffic back to it, and it reads its app name, target URL, default read
 * timeout and protocol from the client key. Calls flow through the private invokeWithFuture, which
 * builds a ConnectionRequest, registers it in pendingRequests by id and writes it on the session's
 * DefaultConnection. putResponse later removes the request by the response's id and completes its
 * DefaultRespFuture. Sync calls wait on that future, and callback calls attach a callback to it.
 * Oneway sends skip the pending map.
 */
package com.taobao.remoting.impl;

import com.taobao.remoting.Client;
import com.taobao.remoting.RemotingException;
import com.taobao.remoting.RequestControl;
import com.taobao.remoting.ResponseCallback;
import com.taobao.remoting.ResponseFuture;
import com.taobao.remoting.locale.LogResources;
import com.taobao.remoting.util.ConnectionUrl;
import com.taobao.remoting.util.LoggerInit;
import com.taobao.remoting.util.UnsafeCast;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;

/**
 * 与远程目标服务器通信的客户端代理对象
 * 
 */
public class DefaultClient implements Client {

	/** 存放于mina session中的标识字段[用于session与Client的对应] */
	private static final String SESSION_2_CLIENT = "session2client";

	public static final Client findBySession(IoSession session) {
		return UnsafeCast.cast(session.getAttribute(SESSION_2_CLIENT));
	}

	private IoSession session;

	private String appName;

	private String clientKey;

	private String targetUrl;

	private long respTimeoutMs;

	private byte serializeProtocol;

	DefaultClient(IoSession _session, String _clientKey) {
		this.session = _session;
		this.clientKey = _clientKey;
		this.session.setAttribute(SESSION_2_CLIENT, this);

		// 请求等待队列
		this.pendingRequests = new ConcurrentHashMap<Long, ConnectionRequest>();

		// With a null key, the name, URL, timeout and protocol keep their defaults (null, null, 0,
		// 0); any call then needs a RequestControl with its own positive timeout, or
		// invokeWithFuture rejects it.
		if (null != clientKey) {
			Object[] tmp = ClientKeyUtil.parseClientKey(clientKey);
			this.appName = (String) tmp[0];
			this.targetUrl = (String) tmp[1];

			ConnectionUrl.get(this.targetUrl);
			// The timeout and protocol defaults are read from the URL once, at construction; later
			// calls override them only through a RequestControl.
			this.respTimeoutMs = ConnectionUrl.getReadTimeout(this.targetUrl);
			this.serializeProtocol = ConnectionUrl
					.getSerializeProtocol(this.targetUrl);
		}
	}

	/*
	 * @interface the {@link Client#invokeWithSync(Object, RequestControl)}
	 */
	public Object invokeWithSync(Object appRequest, RequestControl control)
			throws RemotingException, InterruptedException {
		// 同步调用的实现 基于异步调用
		ResponseFuture future = invokeWithFuture(appRequest, control);
		return future.get();
	}

	/*
	 * @interface {@link Client#invokeWithFuture(Object, RequestControl)}
	 */
	public ResponseFuture invokeWithFuture(Object appRequest,
			RequestControl control) {
		return invokeWithFuture(appRequest, control, null);
	}

	/*
	 * @interface {@link Client#invokeWithCallback(Object, ResponseCallback,
	 * RequestControl)}
	 */
	public void invokeWithCallback(Object appRequest, ResponseCallback callback,
			RequestControl control) {
		// Returns nothing: the future built for the call is discarded, and the result reaches the
		// caller through the callback.
		this.invokeWithFuture(appRequest, control, callback);
	}

	/*
	 * 异步调用的客户实现
	 */
	private ResponseFuture invokeWithFuture(Object appRequest,
			RequestControl control, ResponseCallback callback) {
		// 依据控制器的控制，以决定调用的控制策略
		byte protocol = getProtocol(control);
		long timeout = getTimeout(control);
		// A non-positive timeout is rejected before the request is built or registered, so nothing
		// is left in pendingRequests.
		if (timeout <= 0) {
			throw new IllegalArgumentException("响应超时应该为正值.");
		}

		// 初始化请求与响应
		ConnectionRequest request = (control == null ? new ConnectionRequest(
				appRequest) : new ConnectionRequest(appRequest, control
				.getRspClassLoader()));
		// callback is null on the future and sync paths.
		DefaultRespFuture respFuture = new DefaultRespFuture(request);
		respFuture.setRespCallback(callback);

		// 填充请求信息，以提交
		request.setRespTimeout(timeout);
		request.setRespFuture(respFuture);
		request.setSerializeProtocol(protocol);

		// 加入等待响应的请求队列: 写出完成前响应就可能到达
		addPendingRequest(request);

		// 发送请求
		DefaultConnection conn = getConnection();
		conn.write(request, respFuture.getWriteFutureListener());
		return respFuture;
	}

	/*
	 * @interface the {@link Client#oneway(Object)}
	 */
	public void oneway(Object appRequest) {
		this.oneway(appRequest, null);
	}

	/*
	 * @interface the {@link Client#oneway(Object, RequestControl)}
	 */
	public WriteFuture oneway(Object appRequest, RequestControl control) {
		ConnectionRequest request = (control == null ? new ConnectionRequest(
				appRequest) : new ConnectionRequest(appRequest, control
				.getRspClassLoader()));
		// Direction 1 replaces the default 2. No response future or pending entry is created, so
		// nothing waits for or matches a reply.
		request.setDirection((byte) 1);

		// 填充请求信息，以提交
		request.setSerializeProtocol(getProtocol(control));

		// 发送请求
		DefaultConnection conn = getConnection();
		return conn.write(request, null);
	}

	/**
	 * @deprecated 将废弃该方法。请改用 {@link #invokeWithSync(Object, RequestControl)} <br>
	 * @interface {@link Client#invoke(Object)}
	 */
	@Deprecated
	public Object invoke(Object appRequest) throws RemotingException,
			InterruptedException {
		// Each deprecated overload wraps its argument in a RequestControlImpl, or passes null, and
		// delegates to one of the current invoke methods.
		return this.invokeWithSync(appRequest, (RequestControl) null);
	}

	/**
	 * 同步的客户端调用<br>
	 * 
	 * @param appRequest
	 *            调用所需要发送的业务数据
	 * @param protocol
	 *            调用所使用的序列化协议
	 * @return 响应结果，可能是null
	 * @throws InterruptedException
	 *             请求在等待执行和正在执行时，都有可能出现此异常信息
	 */
	@Deprecated
	public Object invoke(Object appRequest, byte protocol)
			throws RemotingException, InterruptedException {
		return this.invokeWithSync(appRequest, new RequestControlImpl(protocol));
	}

	/**
	 * @deprecated <br>
	 *             将废弃该方法。请改用 {@link #invokeWithSync(Object, RequestControl)}
	 * @interface {@link Client#invoke(Object, long)}
	 */
	@Deprecated
	public Object invoke(Object appRequest, long timeoutMs)
			throws RemotingException, InterruptedException {
		return this.invokeWithSync(appRequest, new RequestControlImpl(
				timeoutMs));
	}

	/**
	 * @deprecated <br>
	 *             将废弃该方法。请改用
	 *             {@link #invokeWithCallback(Object, ResponseCallback, RequestControl)}
	 * @interface {@link Client#invoke(Object, ResponseCallback)}
	 */
	@Deprecated
	public void invoke(Object appRequest, ResponseCallback callback) {
		this.invokeWithCallback(appRequest, callback, null);
	}

	/**
	 * @deprecated <br>
	 *             将废弃该方法。请改用
	 *             {@link #invokeWithCallback(Object, ResponseCallback, RequestControl)}
	 * @interface {@link Client#invoke(Object, ResponseCallback, long)}
	 */
	@Deprecated
	public void invoke(Object appRequest, ResponseCallback callback,
			long timeoutMs) {
		RequestControl control = new RequestControlImpl(timeoutMs);
		this.invokeWithCallback(appRequest, callback, control);
	}

	/**
	 * @deprecated <br>
	 * @interface {@link Client#invokeWithFuture(Object)}
	 */
	@Deprecated
	public ResponseFuture invokeWithFuture(Object appRequest) {
		return invokeWithFuture(appRequest, null);
	}
	
	/** 
	 * @interface {@link Client#isConnected()}
	 */
	public boolean isConnected()
	{
		return getConnection().isConnected();
	}

	/**
	 * 默认把更多的信息交予给底层的Remoting进行处理 <br>
	 * 
	 * @deprecated 推荐改用 {@link #destroy(String)}. <br>
	 * @interface {@link Client#destroy()}
	 */
	@Deprecated
	public void destroy() {
		// Both destroy forms look up the connection through the session on each call and do
		// nothing when none is found.
		if (getConnection() != null) {
			getConnection().close();
		}
	}

	public void destroy(String cause) {
		if (null != getConnection()) {
			getConnection().close(cause);
		}
	}

	public String getConnectionUrl() {
		return this.targetUrl;
	}

	public String getConnectionProperty(String property) {
		return ConnectionUrl.get(this.targetUrl).getProperty(property);
	}

	public int getRemotePort() {
		return getConnection().getRemotePort();
	}

	/**
	 * 获取当前会话的传输层(session)连接
	 */
	public DefaultConnection getConnection() {
		// The connection is not cached; each call fetches it from the session again.
		return DefaultConnection.findBySession(this.session);
	}

	public String getAppName() {
		return this.appName;
	}

	public String getClientKey() {
		return this.clientKey;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("TCP客户端连接[");
		sb.append("ClientKey=").append(this.clientKey).append(", ");
		sb.append(this.getConnection()).append("]");

		return sb.toString();
	}

	private byte getProtocol(RequestControl control) {
		// The control's protocol is used only when the control flags protocol control; otherwise,
		// as with a null control, the URL default applies. A control that sets only a timeout
		// therefore still uses the URL protocol.
		return control == null || !control.isProtocolControl() ? serializeProtocol
				: control.getProtocol();
	}

	private long getTimeout(RequestControl control) {
		// The same rule applies to timeouts: a control without the timeout flag falls back to the
		// URL read timeout.
		return control == null || !control.isTimeoutControl() ? this.respTimeoutMs
				: control.getTimeout();
	}

	/** 请求等待队列 */
	private transient volatile Map<Long, ConnectionRequest> pendingRequests;

	/**
	 * 将请求对象与Client代理类绑定，即该客户端有请求在等待
	 * 
	 * @param connRequest
	 *            绑定的请求
	 */
	void addPendingRequest(ConnectionRequest connRequest) {
		// Requests are keyed by id. A second request with the same id replaces the first, which
		// then never receives its response.
		pendingRequests.put(connRequest.getId(), connRequest);
	}

	/**
	 * 将请求信息从与Client绑定容器中移除
	 * 
	 * @param requestId
	 *            请求标识
	 * @return 该请求标识对应的绑定请求
	 */
	private ConnectionRequest delPendingRequest(long requestId) {
		return pendingRequests.remove(requestId);
	}

	/**
	 * 返回该客户端上与特定请求标识相关联的请求对象
	 * 
	 * @param requestId
	 *            请求标识
	 * @return 该请求对象
	 */
	public ConnectionRequest getPendingRequest(long requestId) {
		return pendingRequests.get(requestId);
	}

	/**
	 * 获取该客户端上的请求等待集合
	 */
	Map<Long, ConnectionRequest> getPendingRequests() {
		return this.pendingRequests;
	}

	/**
	 * 响应返回
	 */
	public boolean putResponse(ConnectionResponse connResp) {
		// 根据请求标识，从等待队列中拿出请求信息
		long requestId = connResp.getRequestId();
		// Removing the entry, rather than reading it, means each request is completed at most
		// once; a repeated or late response for the same id finds nothing.
		ConnectionRequest connRequest = delPendingRequest(requestId);
		if (null == connRequest) {
			// 打印相关日志信息
			Object appResp = connResp.getAppResponse();
			// An unmatched response is logged with its id, host and payload class, then dropped;
			// returning false tells the caller it went nowhere.
			String appRespClazz = null == appResp ? "null" : appResp.getClass()
					.getName();
			String msg = LogResources.getLog(LogResources.NO_RESP_RECEIVER, requestId,
					connResp.getHost(), appRespClazz);

			// 记录日志
			LoggerInit.LOGGER.error(msg);
			return false;
		}

		// 将响应结果填充到请求上，以通知
		DefaultRespFuture respFuture = (DefaultRespFuture) connRequest
				.getRespFuture();
		// Requests registered by invokeWithFuture carry a DefaultRespFuture, set before
		// registration, which is what this cast relies on.
		respFuture.setResponse(connResp);
		return true;
	}

}// ~ class DefaultClient
