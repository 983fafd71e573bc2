/*
 * Marker type for connection event listeners. The two nested interfaces split events into
 * open/close and received messages, and the handler checks a listener's type before calling it.
 */
package com.taobao.remoting;

/**
 * 连接事件监听器的标记接口
 */
public interface IOEventListener {

	interface ConnectionLifecycleListener extends IOEventListener {
		void connectionOpened(Connection conn);

		void connectionClosed(Connection conn);
	}

	interface ConnectionMsgReceivedListener extends IOEventListener {
		void messageReceived(Connection conn, Object message) throws Exception;
	}
}
