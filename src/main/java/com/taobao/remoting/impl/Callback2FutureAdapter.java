/*
 * Adapts a callback-style response into a blocking future: the remoting layer calls handleResponse
 * or onRemotingException, and setDone then wakes every thread waiting in get. The result fields
 * are written before the volatile isDone flag is set, so a reader that sees isDone true also sees
 * them. An errorCode of 2 becomes a TimeoutException, any other positive code becomes a
 * RemotingException, and otherwise the stored response is returned.
 */
package com.taobao.remoting.impl;

import com.taobao.remoting.RemotingException;
import com.taobao.remoting.ResponseCallback;
import com.taobao.remoting.ResponseFuture;
import com.taobao.remoting.TimeoutException;
import com.taobao.remoting.util.DIYExecutor;

import java.util.concurrent.Executor;

/**
 * 回调接口到 future模型 {@link ResponseFuture} 的适配器 .
 */
class Callback2FutureAdapter implements ResponseFuture, ResponseCallback {
    /** ConnectionRequest */
    private final ConnectionRequest connectionRequest;

    /** isDone */
    private volatile boolean isDone = false;

    /** 应用响应 */
    private Object appResp;

    /** errorType */
    private int errorCode = -1;

    /** errorMsg */
    private String errorMsg;

    /**
     * getter method
     * 
     * @see ResponseFuture#requestId()
     */
    public long requestId() {
        // The future reports the id of the wrapped request, so the future and its request share
        // one identifier.
        return connectionRequest.getId();
    }

    /**
     * Constructor.
     * 
     * @param connRequest ConnectionRequest.
     */
    Callback2FutureAdapter(ConnectionRequest connRequest) {
        this.connectionRequest = connRequest;
    }

    /**
     * getter method
     * 
     * @see ResponseFuture#isDone()
     */
    public boolean isDone() {
        return isDone;
    }

    /**
     * if not done, then block.
     * 
     * @see ResponseFuture#get()
     */
    public Object get() throws RemotingException, InterruptedException {
        synchronized (this) {
            // The loop, rather than a single wait, guards against spurious wakeups. The monitor is
            // this object, the same one that setDone notifies.
            while (!isDone) {
                wait();
            }
        }

        // 如果是超时异常
        if (errorCode == 2) {
            // Codes of zero or below, including the default -1, fall through and return appResp,
            // so only positive codes count as errors.
            throw new TimeoutException("等待响应超时，请求对象["
                    + connectionRequest.getAppRequest() + "].");
        } else if (errorCode > 0) {
            throw new RemotingException(errorMsg);
        }

        return appResp;
    }

    /**
     * if not done, then block for some millis.
     * 
     * @see ResponseFuture#get(long)
     */
    public Object get(long timeout) throws RemotingException,
            TimeoutException, InterruptedException {

        // 无超时等待
        if (timeout < 0) {
            synchronized (this) {
                while (!isDone) {
                    wait();
                }
            }
        }
        // 超时等待
        else if (timeout > 0) {
            // This is a deadline-based wait: after each wakeup the remaining time is recomputed
            // from end. With timeout 500 and a wakeup after 200 ms, the next wait is about 300 ms.
            long end = System.currentTimeMillis() + timeout;
            long waitTime = timeout;
            synchronized (this) {
                while (!isDone && waitTime > 0) {
                    wait(waitTime);
                    waitTime = end - System.currentTimeMillis();
                }
            }
        }

        // 如果任务还没有被执行完，则返回 get操作未完成的标志ASYN_NOT_DONE.
        if (!isDone) {
            // A timeout of exactly 0 skips both waiting branches, so the call only polls the
            // current state and returns this marker if no result has arrived.
            return ResponseFuture.ASYN_NOT_DONE;
        }

        // 有错误 则转成 RemotingException抛出.
        if (errorCode == 2) {
            throw new TimeoutException("等待响应超时，请求对象["
                    + connectionRequest.getAppRequest() + "].");
        } else if (errorCode > 0) {
            throw new RemotingException(errorMsg);
        }

        return appResp;
    }

    /**
     * @see ResponseCallback#handleResponse(Object)
     */
    public void handleResponse(Object _appResponse) {
        this.appResp = _appResponse;
        setDone();
    }

    /**
     * @see ResponseCallback#onRemotingException(int, String)
     */
    public void onRemotingException(int _errorType, String _errorMsg) {
        this.errorCode = _errorType;
        this.errorMsg = _errorMsg;
        setDone();
    }

    /**
     * setDone.
     */
    private void setDone() {
        // The flag is set before notifyAll, so woken waiters see isDone as true and leave their
        // wait loops.
        isDone = true;
        synchronized (this) {
            notifyAll();
        }
    }

    public Executor getExecutor() {
        // Returns the shared DIYExecutor singleton rather than an executor owned by this adapter.
        return DIYExecutor.getInstance();
    }
}
