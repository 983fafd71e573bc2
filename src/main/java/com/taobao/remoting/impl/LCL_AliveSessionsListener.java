/*
 * Keeps a process-wide list of open connections in a static CopyOnWriteArrayList shared by every
 * instance: opened connections are added and closed ones removed. aliveSessions exposes a
 * read-only view whose iteration works on a snapshot, so callers can iterate while connections
 * open and close.
 */
package com.taobao.remoting.impl;

import com.taobao.remoting.Connection;
import com.taobao.remoting.IOEventListener;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * AliveSessionsListener
 * 
 */
public class LCL_AliveSessionsListener implements
		IOEventListener.ConnectionLifecycleListener {

	@Override
	public void connectionOpened(Connection conn) {
		// The cast throws ClassCastException for any Connection that is not a DefaultConnection.
		sessions.add((DefaultConnection) conn);
	}

	@Override
	public void connectionClosed(Connection conn) {
		sessions.remove(conn);
	}

	static public List<DefaultConnection> aliveSessions() {
		return Collections.unmodifiableList(sessions);
	}

	final private static CopyOnWriteArrayList<DefaultConnection> sessions = new CopyOnWriteArrayList<DefaultConnection>();

}
