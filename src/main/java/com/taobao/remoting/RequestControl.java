/*
 * Per-call settings. Each is...Control flag says whether its paired getter should be used;
 * RequestControlImpl sets unused values to 0.
 */
package com.taobao.remoting;

/**
 * 单次调用的控制：序列化协议、响应超时、加载响应的ClassLoader
 */
public interface RequestControl {

	boolean isProtocolControl();

	byte getProtocol();

	boolean isTimeoutControl();

	long getTimeout();

	/** 为null时采用默认的ClassLoader */
	ClassLoader getRspClassLoader();
}
