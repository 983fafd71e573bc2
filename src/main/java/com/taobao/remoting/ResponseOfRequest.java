/*
 * Immutable result of one request to one remote endpoint. It holds either an application response
 * with error code 0, or an error code and a message with a null response. Both public constructors
 * pass through one private constructor.
 */
package com.taobao.remoting;

/**
 * 一个连接对请求的响应，或者错误
 */
public class ResponseOfRequest {

	private final Object appResponse;
	private final int errorCode;
	private final String errorMsg;
	private final String remoteIp;
	private final int remotePort;

	public ResponseOfRequest(Object _appResponse, String _remoteIp,
			int _remotePort) {
		// Success case: the code is 0 and the message is null.
		this(_appResponse, 0, null, _remoteIp, _remotePort);
	}

	public ResponseOfRequest(int _errorCode, String _errorMsg,
			String _remoteIp, int _remotePort) {
		// The response is null here, so getAppResponse cannot tell a failure from a success that
		// returned null; check getErrorCode instead.
		this(null, _errorCode, _errorMsg, _remoteIp, _remotePort);
	}

	private ResponseOfRequest(Object _appResponse, int _errorCode,
			String _errorMsg, String _remoteIp, int _remotePort) {
		appResponse = _appResponse;
		errorCode = _errorCode;
		errorMsg = _errorMsg;
		remoteIp = _remoteIp;
		remotePort = _remotePort;
	}

	public Object getAppResponse() {
		return appResponse;
	}

	/** 0为成功 */
	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public String getRemoteIp() {
		return remoteIp;
	}

	public int getRemotePort() {
		return remotePort;
	}
}
