/*
 * Carries the outcome of one request back to the client: result code, server host, error message,
 * stack text, cause and application response. A ResponseContext holds the request id, protocol and
 * direction. getResponse builds a response that echoes the request's id, direction and protocol,
 * so the receiving client can find the waiting request by id. The error setters feed each other:
 * setThrowable fills in the message and the stack, and setErrorStack also sets the result code to
 * 1.
 */
package com.taobao.remoting.impl;

import com.taobao.remoting.TRConstants;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;

/**
 * TR连接层面调用后的反馈信息
 * <p>
 * 由服务器填充内容后，返回给客户端 ConnectionResponse对象的生命周期与一次请求的生命周期是一致的
 * 
 */
public class ConnectionResponse implements RemotingMessage {

	private static final long serialVersionUID = 1L;

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public String getHost() {
		return this.host;
	}

	/**
	 * 服务器所在的主机地址(standard ip)
	 */
	private String host;

	public void setHost(String host) {
		this.host = host;
	}

	public long getRequestId() {
		return ctx.id;
	}

	public void setRequestId(long requestId) {
		this.ctx.id = requestId;
	}

	public long getMessageId() {
		return ctx.id;
	}

	/**
	 * 返回序列化协议类型
	 */
	public byte getSerializeProtocol() {
		return ctx.serializeProtocol;
	}

	public void setSerializeProtocol(byte serializeType) {
		this.ctx.serializeProtocol = serializeType;
	}

	/**
	 * 返回值，业务端实际返回的数据
	 */
	private transient Object appResponse;

	public Object getAppResponse() {
		return appResponse;
	}

	public void setAppResponse(Object response) {
		this.appResponse = response;
	}

	/** 当服务器端在处理请求时，出现错误时，供客户端使用的信息 */
	private String errorMsg;

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String error) {
		this.errorMsg = error;
	}

	private transient Object errorCause;

	/** 当服务器端在处理请求时，出现异常的cause对象 */
	public Object getErrorCause() {
		return this.errorCause;
	}

	public void setErrorCause(Object cause) {
		this.errorCause = cause;
	}

	/**
	 * 栈信息<br>
	 * 当服务器处理异常时，会把异常栈信息放在值里。
	 */
	private String errorStack;

	/**
	 * 栈信息<br>
	 * 当服务器处理异常时，会把异常栈信息放在值里。
	 */
	public String getErrorStack() {
		return errorStack;
	}

	/**
	 * 栈信息<br>
	 * 当服务器处理异常时，会把异常栈信息放在值里。
	 */
	public void setErrorStack(String _errorStack) {
		// Setting a stack always changes the result code to 1, replacing the default 0 or any
		// earlier value.
		this.result = 1;
		this.errorStack = "[Server Error Stack]: " + _errorStack;
	}

	/** 
	 * 若有Throwable对象，则设置此异常栈信息
	 */
	public void setThrowable(Throwable t) {
		// 设置客户端信息
		setErrorMsg(t.toString());
		
		// 设置栈信息
		StringWriter stringWriter = new StringWriter();
		// The trace is captured as text in memory, prefixed by setErrorStack, and the writer is
		// closed only after the text has been read out.
		PrintWriter writer = new PrintWriter(stringWriter);
		t.printStackTrace(writer);
		writer.flush();
		setErrorStack(stringWriter.toString());
		writer.close();
	}
	
	/**
	 * 返回信息的编码结果<br>
	 * 
	 * @see TRConstants#getResultCodeMsg(int)
	 */
	private int result = 0;

	/**
	 * 需要服务器返回，因此默认为：2
	 */
	public byte getDirection() {
		return ctx.direction;
	}

	public void setDirection(byte direction) {
		this.ctx.direction = direction;
	}

	/**
	 * 响应信息的文本描述
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("ConnectionResponse[");
		sb.append("requestId=").append(ctx.id);
		// The result is shown as the TRConstants message for the code, not as a raw number.
		sb.append(", result=").append(TRConstants.getResultCodeMsg(result));
		sb.append(", errorMsg=").append(errorMsg);
		sb.append(", appResponse=").append(appResponse);
		sb.append("]");
		return sb.toString();
	}

	/**
	 * 连接层面上的响应对象，会对上下文信息填充完整
	 */
	public static ConnectionResponse getResponse(ConnectionRequest request) {
		ConnectionResponse resp = new ConnectionResponse();
		resp.setRequestId(request.getId());
		resp.setDirection(request.getDirection());
		resp.setSerializeProtocol(request.getSerializeProtocol());
		return resp;
	}

	/**
	 * serializeProtocol has no initializer, so a directly built response starts with protocol 0
	 * until getResponse or a setter copies one in; direction starts at 2.
	 */
	private class ResponseContext implements Serializable {

		private static final long serialVersionUID = 1L;

		/** 请求标识 */
		private long id;

		/** 序列化协议类型 */
		private transient byte serializeProtocol;

		/** 需要服务器返回 */
		private transient byte direction = 2;
	}

	private ResponseContext ctx = new ResponseContext();

}
