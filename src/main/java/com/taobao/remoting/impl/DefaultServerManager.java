/*
 * Builds and hands out DefaultServer instances keyed by bind address and port, and leaves storage
 * and reuse checks to a SharedResourcesInit repository. getServer encodes the address as an
 * "ip#port" key and passes the listeners and processors as an attachment. The repository's
 * keyedInitResource decodes the key, creates the server and wires the attachment into it. Its
 * validate hook rejects a server that has stopped. Any failure is logged and reaches the caller as
 * a null return.
 */
package com.taobao.remoting.impl;

import com.taobao.remoting.IOEventListener;
import com.taobao.remoting.RequestProcessor;
import com.taobao.remoting.Server;
import com.taobao.remoting.ServerManager;
import com.taobao.remoting.util.LoggerInit;
import com.taobao.remoting.util.ResourceInvalidException;
import com.taobao.remoting.util.SharedResourcesInit;
import com.taobao.remoting.util.UnsafeCast;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DefaultServerManager implements ServerManager {

	/**
	 * isSingletonResource returns false, so each server is built from its own key string plus the
	 * attachment array given with it.
	 */
	static private class ServerRepo extends SharedResourcesInit<Server> {
		@Override
		protected boolean isSingletonResource() {
			return false;
		}

		@Override
		protected Server keyedInitResource(String key, Object attachment)
				throws Exception {
			Object tmp[] = parseServerKey(key);
			String bindIp = (String) tmp[0];
			final int port = (Integer) tmp[1];

			final Server server = new DefaultServer(bindIp, port);

			// The attachment is the two-slot array {listeners, processors} built in getServer; a
			// null slot is skipped.
			if (null != attachment) {
				Object[] attach = (Object[]) attachment;
				if (null != attach[0]) {
					List<IOEventListener> listeners = UnsafeCast.cast(attach[0]);
					Iterator<IOEventListener> itr = listeners.iterator();
					while (itr.hasNext()) {
						server.addListener(itr.next());
					}
				}

				if (null != attach[1]) {
					List<RequestProcessor<?>> processors = UnsafeCast.cast(attach[1]);
					Iterator<RequestProcessor<?>> itr = processors.iterator();
					while (itr.hasNext()) {
						server.registerProcessor(itr.next());
					}
				}
			}

			return server;
		}

		@Override
		protected void validate(Server resource) throws ResourceInvalidException {
			DefaultServer tmp = (DefaultServer) resource;
			if (tmp.isStopped())
				throw new ResourceInvalidException("server closed");
		}
	}

	static private String getServerKey(String bindIp, int port) {
		String ip = (null == bindIp) ? "" : bindIp;
		return ip + "#" + port;
	}

	static private Object[] parseServerKey(String key) {
		String[] tokens = key.split("#");
		return new Object[] { tokens[0], Integer.parseInt(tokens[1]) };
	}

	@Override
	public Server getServer(String bindIp, int port,
			List<IOEventListener> listeners, List<RequestProcessor<?>> processors) {
		String serverKey = getServerKey(bindIp, port);
		Object attach[] = new Object[] { listeners, processors };
		Server server = null;
		try {
			// Any failure during creation or validation is logged below, and the caller gets null
			// instead of an exception.
			server = serverRepo.getResource(serverKey, attach);
		} catch (Exception e) {
			LoggerInit.LOGGER.warn("取Server[" + serverKey + "]时出现异常:" + e.getMessage(), e);
		}
		return server;
	}

	Map<String, Server> serversSnapshot() {
		Map<String, Server> servers = null;
		try {
			// Returns null, not an empty map, if the snapshot fails.
			servers = serverRepo.resourcesSnapshot();
		} catch (Exception e) {
			LoggerInit.LOGGER.warn(e.getMessage(), e);
		}
		return servers;
	}

	private ServerRepo serverRepo = new ServerRepo();

}
