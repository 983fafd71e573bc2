/*
 * Represents a connection attempt that has already failed. It reports done, never connected and
 * never cancelled, and refuses cancellation. get rethrows the stored exception whatever timeout is
 * passed.
 */
package com.taobao.remoting.impl;

import com.taobao.remoting.Client;
import com.taobao.remoting.ClientManager;
import com.taobao.remoting.RemotingException;

class FailedClientFuture implements ClientManager.ClientFuture {

	FailedClientFuture(String _url, RemotingException _exception) {
		url = _url;
		re = _exception;
	}

	String url;
	RemotingException re;

	@Override
	public String targetUrl() {
		return url;
	}

	@Override
	public boolean isDone() {
		return true;
	}

	@Override
	public boolean isConnected() {
		return false;
	}

	@Override
	public boolean isCancelled() {
		return false;
	}

	@Override
	public boolean cancel() {
		return false;
	}

	@Override
	public Client get(long timeoutMs) throws RemotingException {
		throw re;
	}

}
