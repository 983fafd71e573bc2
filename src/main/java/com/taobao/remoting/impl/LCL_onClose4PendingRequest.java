/*
 * When a connection closes, every request its owning client still has pending is turned into a
 * synthetic error response and passed to client.putResponse.
 */
package com.taobao.remoting.impl;

import com.taobao.remoting.Connection;
import com.taobao.remoting.IOEventListener;
import com.taobao.remoting.locale.LogResources;

import java.util.Iterator;
import java.util.Map;

class LCL_onClose4PendingRequest implements
		IOEventListener.ConnectionLifecycleListener {

	public void connectionOpened(Connection connection) {
	}

	public void connectionClosed(Connection connection) {
		DefaultConnection conn = (DefaultConnection) connection;
		DefaultClient client = (DefaultClient) conn.getClient();
		// Connections with no client attached are skipped.
		if (null != client) {
			Iterator<Map.Entry<Long, ConnectionRequest>> itr = client
					.getPendingRequests().entrySet().iterator();
			while (itr.hasNext()) {
				Map.Entry<Long, ConnectionRequest> entry = itr.next();
				if (null == entry.getValue())
					continue;
				long msgId = entry.getKey();
				ConnectionResponse resp = new ConnectionResponse();
				resp.setRequestId(msgId);
				// Result 1 and the closed-connection message, under the pending request's own id,
				// so the response matches that request.
				resp.setResult(1);
				resp.setErrorMsg(LogResources.getLog(LogResources.RESP_LOST_BY_CLOSED));
				client.putResponse(resp);
			}
		}
	}

}
