/*
 * Every 5 seconds, starting at construction, sums the bytes queued for writing across all live
 * connections and finds the connection with the largest queue. Both results go to each registered
 * listener. The live set comes from LCL_AliveSessionsListener, and the schedule runs on the client
 * manager's shared timer.
 */
package com.taobao.remoting.impl;

import com.taobao.remoting.SessionsFlushQueueListener;
import com.taobao.remoting.spi.SessionsFlushQueueService;
import com.taobao.remoting.util.LoggerInit;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.mina.common.IoSession;

/**
 * 计算所有连接中未发送请求总大小的Service
 */
class SessionsFlushQueueServiceImpl implements SessionsFlushQueueService {

	SessionsFlushQueueServiceImpl() {
		DefaultClientManager.timer.scheduleWithFixedDelay(new Runnable() {
			public void run() {
				// Catching every Throwable keeps the periodic task alive, because an exception
				// that escaped would end its fixed-delay schedule.
				try {
					calculatePileUpAndNotifyListeners();
				} catch (Throwable e) {
					LoggerInit.LOGGER.error(e.toString(), e);
				}
			}
		}, 0, 5, TimeUnit.SECONDS);
	}

	private final List<SessionsFlushQueueListener> listeners = new ArrayList<SessionsFlushQueueListener>();

	public void addFlushQueueListener(SessionsFlushQueueListener listener) {
		synchronized (listeners) {
			// Registering the same listener twice has no effect.
			if (!listeners.contains(listener))
				listeners.add(listener);
		}
	}

	public void removeFlushQueueListener(SessionsFlushQueueListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	private void calculatePileUpAndNotifyListeners() {
		long totalPileUp = 0;
		DefaultConnection mostPileUpConn = null;
		Iterator<DefaultConnection> itr = LCL_AliveSessionsListener
				.aliveSessions().iterator();
		while (itr.hasNext()) {
			DefaultConnection conn = itr.next();
			IoSession session = conn.getIoSession();
			// Example: queues of 100, 300 and 50 bytes give a total of 450 and pick the 300-byte
			// connection. On a tie the first connection seen is kept. With no sessions, the total
			// is 0 and the connection is null.
			totalPileUp += session.getScheduledWriteBytes();

			if (null == mostPileUpConn) {
				mostPileUpConn = conn;
			} else if (session.getScheduledWriteBytes() > mostPileUpConn
					.getIoSession().getScheduledWriteBytes()) {
				mostPileUpConn = conn;
			}
		}

		Iterator<SessionsFlushQueueListener> listenerItr;
		synchronized (listeners) {
			// Listeners are called on a copy and outside the lock. A listener can therefore add or
			// remove listeners during its callback without blocking or disturbing this loop.
			listenerItr = new ArrayList<SessionsFlushQueueListener>(listeners).iterator();
		}
		while (listenerItr.hasNext()) {
			SessionsFlushQueueListener listener = listenerItr.next();
			try {
				// Re-read for each listener, so the reported maximum can differ from the value
				// seen during the scan, and from one listener to the next.
				long maxPileUp = (null == mostPileUpConn) ? 0 : mostPileUpConn
						.getIoSession().getScheduledWriteBytes();
				listener.allSessionScheduledWriteByteIs(totalPileUp, maxPileUp,
						mostPileUpConn);
			} catch (Exception e) {
				// A failing listener is logged and does not stop the others from being notified.
				LoggerInit.LOGGER.warn(e.toString(), e);
			}
		}
	}
}
