/*
 * Holds one outgoing request. The application payload and per-call settings (response timeout,
 * response future, client, response class loader) sit in transient fields, while a RequestContext
 * holds the id, serialization protocol and direction. Each public constructor takes a fresh id
 * from IDGenerator, and that id is what later matches the response to this request. The id getters
 * and the protocol and direction accessors all read or write the shared ctx object.
 */
package com.taobao.remoting.impl;

import com.taobao.remoting.Client;
import com.taobao.remoting.ResponseFuture;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 封装于连接层面的请求的信息
 * <p>
 * 内存中ConnectionRequest对象实例的生命周期与一次请求的生命周期是一致的
 */
public class ConnectionRequest implements RemotingMessage {

	private static final long serialVersionUID = 1L;

	private ConnectionRequest() {
		this.loader = null;
	}

	public ConnectionRequest(Object _appRequest) {
		this(_appRequest, null);
	}

	public ConnectionRequest(Object _appRequest, ClassLoader responseLoader) {
		this.appRequest = _appRequest;
		// The field initializer assigns ctx before this constructor body runs, so ctx is non-null
		// here.
		this.ctx.id = IDGenerator.getNextId();
		this.loader = responseLoader;
	}

	/**
	 * 返回加载响应对象对应类的ClassLoader。<br>
	 * 若返回为null，则表示采用默认的ClassLoader加载响应消息对象。
	 */
	public ClassLoader getClassLoader() {
		return this.loader;
	}

	/**
	 * 上层应用所需传递的请求数据
	 */
	private transient Object appRequest;

	public Object getAppRequest() {
		return this.appRequest;
	}

	public void setAppRequest(Object _appRequest) {
		this.appRequest = _appRequest;
	}

	public long getId() {
		return this.ctx.id;
	}

	/**
	 * @interface {@link RemotingMessage#getMessageId()}
	 */
	public long getMessageId() {
		return this.ctx.id;
	}

	public byte getSerializeProtocol() {
		return this.ctx.serializeProtocol;
	}

	public void setSerializeProtocol(byte serializeType) {
		this.ctx.serializeProtocol = serializeType;
	}

	public byte getDirection() {
		return this.ctx.direction;
	}

	public void setDirection(byte direction) {
		this.ctx.direction = direction;
	}

	/** 响应等待时长，单位：毫秒 */
	private transient long respTimeout;

	public long getRespTimeout() {
		return this.respTimeout;
	}

	public void setRespTimeout(long respTimeout) {
		this.respTimeout = respTimeout;
	}

	/** 客户端在收到服务器返回的结果后，填充给该对象实例 */
	private transient ResponseFuture respFuture;

	public ResponseFuture getRespFuture() {
		return this.respFuture;
	}

	public void setRespFuture(ResponseFuture respFuture) {
		this.respFuture = respFuture;
	}

	private transient Client client;

	public void setClient(Client client) {
		this.client = client;
	}

	public Client getClient() {
		return this.client;
	}

	private final transient ClassLoader loader;

	/**
	 * Under default Java serialization only the id travels with this context; protocol and
	 * direction are transient and come back as zero.
	 */
	private class RequestContext implements Serializable {
		private static final long serialVersionUID = 1L;

		/** 请求标识[映射底层协议] */
		private long id;

		/** 序列化协议类型 */
		private transient byte serializeProtocol = 1;

		/** 需要服务器返回 */
		private transient byte direction = 2;
	}

	public static class IDGenerator {
		private static AtomicLong id = new AtomicLong(0);

		/**
		 * 获取下一个ID序号。<br>
		 * 在long值允许范围内，会循环利用
		 */
		public static long getNextId() {
			// Near the top of the long range the counter is reset to 0, so the next id is 1. Ids
			// therefore start at 1 and wrap before the long limit: above Long.MAX_VALUE - 1000,
			// the next call returns 1.
			if (id.longValue() > Long.MAX_VALUE - 1000L) {
				id.getAndSet(0);
			}
			return id.incrementAndGet();
		}
	}// ~class

	private RequestContext ctx = new RequestContext();

	/**
	 * 对请求内容的文本描述
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("ConnectionRequest[");
		sb.append("requestId=").append(this.ctx.id);
		sb.append(", protocol=").append(this.ctx.serializeProtocol);
		sb.append(", direction=").append(this.ctx.direction);
		sb.append(", appRequest=").append(this.appRequest);
		sb.append("]");
		return sb.toString();
	}

}
