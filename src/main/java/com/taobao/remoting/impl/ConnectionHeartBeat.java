/*
 * A serializable heartbeat message carrying a client URL, which is null when built with the
 * no-argument constructor.
 */
package com.taobao.remoting.impl;

import java.io.Serializable;

/**
 * 表现为心跳的信息
 * 
 */
public class ConnectionHeartBeat implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String clientUrl;

	public ConnectionHeartBeat() {
		this.clientUrl = null;
	}

	public ConnectionHeartBeat(String url) {
		this.clientUrl = url;
	}

	public String getClientUrl() {
		return this.clientUrl;
	}
}
