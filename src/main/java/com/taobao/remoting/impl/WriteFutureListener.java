/*
 * Tracks each outgoing message from the moment its listener is created until MINA completes the
 * write. The constructor records the message id and start time in a shared static map. On
 * completion, a request that failed to send and is not direction 1 gets a synthetic response with
 * result code 1 on its connection, so the caller stops waiting. statLog then removes the id and
 * logs how long the write took.
 */
package com.taobao.remoting.impl;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoFutureListener;
import org.apache.mina.common.WriteFuture;

/**
 * 如果写数据发生异常,则向调用方抛出错误，从而不至于如此请求进入死等状态.
 */
class WriteFutureListener implements IoFutureListener {

    /** notSentMsgs msgId->createTime. */
    private static final ConcurrentHashMap<Long, Long> notSentMsgs = new ConcurrentHashMap<Long, Long>();

    /** message */
    final Object message;

    /** msgId */
    final long msgId;

    /** isRequest */
    final boolean isRequest;

    /** conn */
    final DefaultConnection conn;

    /**
     * Constructor.
     * 
     * @param _message _message.
     * @param _conn _conn.
     */
    WriteFutureListener(Object _message, DefaultConnection _conn) {
        this.conn = _conn;
        this.message = _message;
        // Anything that is not a ConnectionRequest is cast to ConnectionResponse, so other message
        // types fail with ClassCastException. A response is keyed by the id of the request it
        // answers.
        this.isRequest = _message instanceof ConnectionRequest;
        if (isRequest) {
            msgId = ((ConnectionRequest) _message).getId();
        } else {
            msgId = ((ConnectionResponse) _message).getRequestId();
        }
        // The map is keyed only by id, so a second listener with the same id replaces the earlier
        // start time.
        notSentMsgs.put(msgId, System.currentTimeMillis());
        StatLogUtil.sessionFlushQueueIncrease(true);
    }

    /**
     * @see IoFutureListener#operationComplete(IoFuture)
     */
    public void operationComplete(IoFuture future) {
        // 如果请求消息发送失败，则抛错告知请求方
        String cause = new Exception().getStackTrace()[3].toString();
        // The cause text is the frame at index 3 of the current stack, the code three calls above
        // this method, and it is embedded in the failure message.
        if (this.isRequest
                && !(((WriteFuture) future).isWritten())) {
            ConnectionRequest request = (ConnectionRequest) this.message;
            // 单向请求无需通知调用方
            if (request.getDirection() != 1) {
                long requestId = request.getId();
                byte protocol = request.getSerializeProtocol();
                ConnectionResponse resp = new ConnectionResponse();
                resp.setRequestId(requestId);
                resp.setSerializeProtocol(protocol);
                resp
                        .setResult(1);
                resp.setErrorMsg("请求发送失败, 原因:" + cause);
                this.conn.putResponse(resp);
            }
        }

        // 记录发送统计日志
        statLog(future);
    }

    /**
     * 记录发送统计日志.
     */
    private void statLog(IoFuture future) {
        long createTime = notSentMsgs.remove(this.msgId);
        // Overhead is the time from listener creation to write completion. It is recorded for both
        // successful and failed sends, with the outcome choosing which statistic receives it.
        long overhead = System.currentTimeMillis() - createTime;
        StatLogUtil.sessionFlushQueueIncrease(false);
        if (((WriteFuture) future).isWritten()) {
            StatLogUtil.messageSent(this.isRequest, overhead);
        } else {
            StatLogUtil.messageSendFail(overhead);
        }
    }
}
