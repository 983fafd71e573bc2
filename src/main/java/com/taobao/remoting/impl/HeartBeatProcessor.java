/*
 * Handles heartbeat requests on the receiving side. It records the URL the peer sent on the
 * connection, applies that URL's idle timeout, and replies with a one-byte acknowledgement.
 * clientTargetUrl later reads the recorded URL back.
 */
package com.taobao.remoting.impl;

import com.taobao.remoting.Connection;
import com.taobao.remoting.RequestProcessor;
import com.taobao.remoting.util.ConnectionUrl;
import com.taobao.remoting.util.DIYExecutor;

import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;

public class HeartBeatProcessor implements
		RequestProcessor<ConnectionHeartBeat> {

	private final static byte HEARTBEAT_RESPONSE = 1;

	public void handleRequest(ConnectionHeartBeat appRequest,
			AppResponseOutput respOut) {
		String clientUrl = appRequest.getClientUrl();
		if (null != clientUrl) {
			Connection conn = respOut.getConnection();
			conn.setAttribute("ClientUrl", clientUrl);

			// Only a positive timeout changes the session's reader-idle time; zero or a negative
			// value leaves the current setting. The cast requires the connection to be a
			// DefaultConnection.
			int idleTime = ConnectionUrl.getIdleTimeout(clientUrl);
			if (0 < idleTime)
				((DefaultConnection) conn).getIoSession().setIdleTime(
						IdleStatus.READER_IDLE, idleTime);
		}
		// The acknowledgement is sent even when the heartbeat carries no client URL.
		respOut.write(HEARTBEAT_RESPONSE);
	}

	public Class<ConnectionHeartBeat> interest() {
		return ConnectionHeartBeat.class;
	}

	public Executor getExecutor() {
		return DIYExecutor.getInstance();
	}

	public void onRejectedExecutionException(ConnectionHeartBeat appRequest,
			AppResponseOutput respOut) {
	}

	/**
	 * Returns null for client-side connections, and for server-side ones until a heartbeat has
	 * stored a URL.
	 */
	public static String clientTargetUrl(Connection conn) {
		if (conn.isClientSide())
			return null;

		return (String) conn.getAttribute("ClientUrl");
	}

	public static final HeartBeatProcessor instance = new HeartBeatProcessor();
}
