/*
 * Runs one periodic reconnect task per client key, for URLs that ask for auto-reconnect.
 * addReconnectTask schedules a Reconnect on the shared client-manager timer and records its future
 * in tasks. The task keeps starting asynchronous connection attempts until one succeeds. It then
 * removes itself from tasks and ends its schedule by throwing. stopAllTasks cancels and forgets
 * every task.
 */
package com.taobao.remoting.impl;

import com.taobao.remoting.ClientManager;
import com.taobao.remoting.IOEventListener;
import com.taobao.remoting.Remoting;
import com.taobao.remoting.util.ConnectionUrl;

import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 管理自动重连的连接
 * 
 */
public class ReconnectManager {

	/**
	 * 添加重连任务，任务已存在或不需自动重连时返回false
	 */
	synchronized boolean addReconnectTask(String appName, String targetUrl,
			InetSocketAddress localAddress, List<IOEventListener> listeners) {
		// 只有配置了自动重连的连接才会重连
		if (!ConnectionUrl.isAutoReconnect(targetUrl))
			return false;

		// 重连任务已经存在
		String taskKey = ClientKeyUtil.singleClientKey(appName, targetUrl,
				localAddress);
		if (tasks.containsKey(taskKey))
			return false;

		// The interval comes from the URL's _AUTORECONNECT_SLEEPTIME. If that property is missing
		// or not a number, the constructor throws and no task is recorded.
		Reconnect task = new Reconnect(taskKey, listeners);
		// With an initial delay of 0, the first attempt starts at once. Each later run starts
		// reconnectInterval ms after the previous run ends.
		ScheduledFuture<?> future = DefaultClientManager.timer.scheduleWithFixedDelay(task, 0,
				task.reconnectInterval, TimeUnit.MILLISECONDS);
		tasks.put(taskKey, future);

		return true;
	}

	void stopAllTasks() {
		// Locks the Hashtable itself while iterating, so no entry can be added or removed in
		// between.
		synchronized (tasks) {
			Iterator<Map.Entry<String, ScheduledFuture<?>>> itr = tasks
					.entrySet().iterator();
			while (itr.hasNext()) {
				Map.Entry<String, ScheduledFuture<?>> entry = itr.next();
				// cancel(true) may interrupt a run that is in progress.
				entry.getValue().cancel(true);
			}

			tasks.clear();
		}
	}

	int taskSize() {
		return tasks.size();
	}

	private class Reconnect implements Runnable {
		Reconnect(String _reconnectKey, List<IOEventListener> _listeners) {
			if (null == _reconnectKey)
				throw new IllegalArgumentException();

			reconnectKey = _reconnectKey;
			listeners = _listeners;

			// The key is parsed back into the same three parts it was built from in
			// addReconnectTask.
			Object[] tmp = ClientKeyUtil.parseClientKey(reconnectKey);
			appName = (String) tmp[0];
			targetUrl = (String) tmp[1];
			localAddress = (InetSocketAddress) tmp[2];

			ConnectionUrl url = ConnectionUrl.get(targetUrl);
			reconnectInterval = Long.valueOf(url
					.getProperty("_AUTORECONNECT_SLEEPTIME"));
		}

		private final String reconnectKey;
		private final List<IOEventListener> listeners;
		private final String appName;
		private final String targetUrl;
		private final InetSocketAddress localAddress;
		final private long reconnectInterval; // ms

		@Override
		public boolean equals(Object obj) {
			if (null == obj)
				return false;

			if (this == obj)
				return true;

			if (!(obj instanceof Reconnect))
				return false;

			Reconnect another = (Reconnect) obj;
			return another.reconnectKey.equals(reconnectKey);
		}

		boolean isConnected() {
			return ((null != cf) && (cf.isConnected()));
		}

		boolean isConnectDone() {
			return ((null != cf) && (cf.isDone()));
		}

		/**
		 * Each tick does one of three things. With no attempt, or a failed one, it starts a new
		 * attempt; with an attempt still pending, it waits for the next tick; once connected, it
		 * finishes. Example with a 3000 ms interval: at 0 an attempt starts; at 3000 it is pending
		 * and nothing happens; at 6000 it has failed, so a new one starts; at 9000 it is
		 * connected, so the task ends.
		 */
		public void run() {
			if ((null != cf) && ((cf.isDone()) && (!cf.isConnected()))) {
				// 重连失败
				cf = null;
			}

			if ((null == cf) || ((cf.isDone()) && (!cf.isConnected()))) {
				cf = Remoting.clientMgr().getAsync(appName, targetUrl,
						localAddress, listeners, null);
				return;
			}

			if (cf.isConnected()) {
				// Removing the key first lets a later close schedule a fresh task for the same
				// client.
				tasks.remove(reconnectKey);
				// 抛出异常以终止周期任务
				throw new RuntimeException("连接成功");
			}
		}

		/**
		 * Holds the current attempt. Only run() touches it, and a fixed-delay schedule never
		 * overlaps runs of the same task.
		 */
		private ClientManager.ClientFuture cf;
	}

	/**
	 * Keyed by singleClientKey; the presence of a key is what blocks a duplicate task.
	 */
	private Hashtable<String, ScheduledFuture<?>> tasks = new Hashtable<String, ScheduledFuture<?>>();
}
