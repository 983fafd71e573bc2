package com.taobao.remoting.impl;

import com.taobao.remoting.Client;
import com.taobao.remoting.ClientManager;
import com.taobao.remoting.ConnectCancelledException;
import com.taobao.remoting.RemotingException;
import com.taobao.remoting.locale.LogResources;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;

/**
 * {@link ClientManager.ClientFuture}的默认实现类
 */
class ClientFutureImpl implements ClientManager.ClientFuture {

	private final String url;

	private final ConnectFuture minaFuture;

	ClientFutureImpl(String _url, ConnectFuture connectFuture) {
		this.url = _url;
		this.minaFuture = connectFuture;
	}

	public String targetUrl() {
		return this.url;
	}

	public boolean cancel() {
		String log = LogResources.getLog(LogResources.CONNECT_CANCEL, this.url);
		Exception ex = new ConnectCancelledException(log);
		// Cancels by completing the connect future with a ConnectCancelledException; a connect that
		// already finished is not changed, and false is returned.
		this.minaFuture.setException(ex);
		return isCancelled();
	}

	public boolean isDone() {
		return this.minaFuture.isReady();
	}

	public boolean isConnected() {
		if (!this.isDone()) {
			return false;
		}
		// getSession throws RuntimeIOException when the connect ended with an exception, including
		// a cancel. A connection lost since then, other than closed on this side, no longer counts,
		// so a reconnect task that has not yet seen it keeps trying.
		try {
			IoSession session = this.minaFuture.getSession();
			return session.isConnected() || null != session.getAttribute("initClose");
		} catch (RuntimeIOException ioe) {
			return false;
		}
	}

	public boolean isCancelled() {
		if (!this.isDone()) {
			return false;
		}
		try {
			this.minaFuture.getSession();
			return false;
		} catch (RuntimeIOException ioe) {
			// Only the exact class counts as a cancel; subclasses of ConnectCancelledException
			// return false here.
			return null != ioe.getCause()
					&& ioe.getCause().getClass() == ConnectCancelledException.class;
		}
	}

	/**
	 * 获取创建的客户端对象<br>
	 * 
	 * @throws RemotingException
	 */
	public Client get(long timeoutMs) throws RemotingException {
		// Negative waits without limit, zero does not wait, and a positive value waits up to that
		// many milliseconds.
		if (timeoutMs < 0) {
			this.minaFuture.join();
		} else if (timeoutMs > 0) {
			this.minaFuture.join(timeoutMs);
		}

		// Still pending after the wait gives null, not an exception.
		if (!this.isDone()) {
			return null;
		}

		try {
			return DefaultClient.findBySession(this.minaFuture.getSession());
		} catch (RuntimeIOException e) {
			Throwable cause = e.getCause();
			if (null != cause
					&& cause.getClass() == ConnectCancelledException.class) {
				// A cancel is rethrown unchanged; every other failure is wrapped in a
				// RemotingException.
				throw (ConnectCancelledException) cause;
			}

			String log = LogResources.getLog(LogResources.CONNECT_FAIL, this.url);
			throw new RemotingException(log, e.getCause());
		}
	}// ~ get()

}
