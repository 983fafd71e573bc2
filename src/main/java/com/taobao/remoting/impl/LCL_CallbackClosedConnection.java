/*
 * When a connection closes, every request still pending on it is failed by passing a synthetic
 * response, with result code 1 and a message naming the connection, through putResponse. Opening a
 * connection does nothing.
 */
package com.taobao.remoting.impl;

import com.taobao.remoting.Connection;
import com.taobao.remoting.IOEventListener;

/**
 * 如果会话被关闭，则就此会话上的业务请求全部被通知失败.
 */
class LCL_CallbackClosedConnection implements IOEventListener.ConnectionLifecycleListener {

    public void connectionClosed(Connection conn) {
        // 连接已关闭，阻塞在此的所有请求全部通知失败
        DefaultConnection connImpl = (DefaultConnection) conn;
        for (long requestId : connImpl.pendingRequests.keySet()) {
            ConnectionResponse resp = new ConnectionResponse();
            resp.setRequestId(requestId);
            resp.setResult(1);
            resp.setErrorMsg(connImpl + "被关闭.");
            connImpl.putResponse(resp);
        }
    }

    public void connectionOpened(Connection conn) {
    }
}
