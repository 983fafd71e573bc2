/*
 * Immutable RequestControl filled through one private constructor. Any setting that is not given
 * is switched off and zeroed, and no response ClassLoader is ever supplied.
 */
package com.taobao.remoting.impl;

import com.taobao.remoting.RequestControl;

/**
 * 只控制序列化协议和/或响应超时的RequestControl
 */
public class RequestControlImpl implements RequestControl {

	private final boolean protocolControl;
	private final byte protocol;
	private final boolean timeoutControl;
	private final long timeout;

	public RequestControlImpl(byte _protocol) {
		// Protocol only: the timeout flag is false and the timeout is 0.
		this(true, _protocol, false, 0);
	}

	public RequestControlImpl(long _timeout) {
		// Timeout only. A plain int argument such as 5 widens to long and picks this constructor;
		// the protocol-only form needs a byte cast, as in (byte) 5.
		this(false, (byte) 0, true, _timeout);
	}

	public RequestControlImpl(byte _protocol, long _timeout) {
		// Both controls are on; for example (byte) 1 and 3000L set protocol 1 and timeout 3000.
		this(true, _protocol, true, _timeout);
	}

	private RequestControlImpl(boolean _protocolControl, byte _protocol,
			boolean _timeoutControl, long _timeout) {
		protocolControl = _protocolControl;
		protocol = _protocol;
		timeoutControl = _timeoutControl;
		timeout = _timeout;
	}

	public boolean isProtocolControl() {
		return protocolControl;
	}

	public byte getProtocol() {
		return protocol;
	}

	public boolean isTimeoutControl() {
		return timeoutControl;
	}

	public long getTimeout() {
		return timeout;
	}

	public ClassLoader getRspClassLoader() {
		return null;
	}
}
