/*
 * Tracks one outgoing request from the moment it is written until a response is set, then delivers
 * that response to blocking callers or to a business callback. A response enters only through
 * setResponse, which fills connResponse and isDone under this object's monitor and wakes every
 * waiter in get. WFL, the write listener, must be attached to the request's write: on success it
 * starts a timeout timer, and on failure it builds an error response. TimeoutHandle builds a
 * result-2 response when the timer fires. Both hand the response to the client rather than setting
 * it here. A callback only runs if setRespCallback was called before setResponse, because
 * setResponse checks it once.
 */
package com.taobao.remoting.impl;

import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoFutureListener;
import org.apache.mina.common.WriteFuture;
import com.taobao.remoting.Client;
import com.taobao.remoting.OverFlowWriteFuture;
import com.taobao.remoting.RemotingException;
import com.taobao.remoting.ResponseCallback;
import com.taobao.remoting.ResponseFuture;
import com.taobao.remoting.TRConstants;
import com.taobao.remoting.TimeoutException;
import com.taobao.remoting.locale.LogResources;
import com.taobao.remoting.util.DIYExecutor;
import com.taobao.remoting.util.LoggerInit;
import com.taobao.remoting.util.StringUtils;
import com.taobao.remoting.util.UnsafeCast;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * ResponseFuture简单实现类, 设置响应后可以触发业务回调方法
 *
 */
class DefaultRespFuture implements ResponseFuture {

    /**
     * The listener is created once, so every caller of getWriteFutureListener gets the same
     * instance.
     */
    DefaultRespFuture(ConnectionRequest _request) {
        connRequest = _request;
        writeFutureListener = new WFL();
    }

    public long requestId() {
        return connRequest.getId();
    }

    //是否已设置了响应
    private volatile boolean isDone = false;
    //当前的响应数据
    private volatile ConnectionResponse connResponse;

    /************************************************** ResponseFuture Impl Begin **************************************************/

    public boolean isDone() {
        // isDone is volatile, so this check needs no lock.
        return isDone;
    }

    /**
     * Blocks on this object's monitor until setResponse sets isDone and calls notifyAll; the loop
     * repeats the wait after a wakeup that left isDone false.
     */
    public Object get() throws RemotingException, InterruptedException {
        //等待响应
        synchronized (this) {
            while (!isDone) {
                wait();
            }
        }

        return getResponseAfterDone();
    }

    /**
     * A negative timeout waits without limit, zero does not wait at all, and a positive value
     * waits at most that many milliseconds. For example, with timeout 500 and a wakeup after 200
     * ms, waitTime becomes about 300 and the loop waits again.
     */
    public Object get(long timeout) throws RemotingException, TimeoutException, InterruptedException {
        if (timeout < 0) {//无限等待
            synchronized (this) {
                while (!isDone) {
                    wait();
                }
            }
        } else if (timeout > 0) {//等待timeout毫秒
            long end = System.currentTimeMillis() + timeout;
            long waitTime = timeout;
            synchronized (this) {
                while (!isDone && waitTime > 0) {
                    wait(waitTime);
                    waitTime = end - System.currentTimeMillis();
                }
            }
        }

        // A timed wait that ends without a response returns the ASYN_NOT_DONE marker instead of
        // throwing.
        if (!isDone) {//没收到服务器响应, 返回未完成标记
            return ASYN_NOT_DONE;
        }

        return getResponseAfterDone();
    }

    /** 
     * 如果应用层设置了响应，则直接获取对应响应或者抛出对应异常
     */
    private Object getResponseAfterDone() throws RemotingException {
        // Result codes come from the server or from this class: 0 returns the app response and 2
        // is the local timeout response. Code 4 is an overflowing write, whose error cause WFL set
        // to the OverFlowWriteFuture. Every other code, such as 1 for a failed send, becomes a
        // plain RemotingException.
        int errorCode = connResponse.getResult();
        switch (errorCode) {
            case 0://正常情况
                return connResponse.getAppResponse();
            case 2://服务器处理时间超过client定义的应用层响应等待时间就算超时
                String log = LogResources.getLog(LogResources.RESP_TIMEOUT);
                throw new com.taobao.remoting.TimeoutException(log);
            case 4: //4：当前链接写缓存已满, 这次请求写失败
                throw new RemotingException.WriteOverFlowException(connResponse.getErrorMsg(), (OverFlowWriteFuture) connResponse
                        .getErrorCause());
            default://发生了一些错误
                throw new RemotingException(connResponse.getErrorMsg());
        }
    }

    /************************************************** ResponseFuture Impl End **************************************************/

    /**
     * 对该请求服务器设置了响应, 或者超时, 都会回调这个方法<br>
     * 从接口上来看, 没有区分【正常返回】和【发生超时】
     * 
     * @param resp: 服务器返回的数据
     */
    public void setResponse(ConnectionResponse resp) {
        // Both fields are written under the same lock that the waiters and WFL use, so a woken
        // caller sees connResponse set, and WFL never schedules a timer after this point.
        synchronized (this) {
            connResponse = resp;
            isDone = true;
            notifyAll();
        }

        //取消超时监测任务
        if (null != timeoutFuture) {
            // Cancelling stops a pending TimeoutHandle from producing a second, timeout response
            // once a real one has been set.
            timeoutFuture.cancel(true);
        }

        //判断是否需要业务回调
        if (null != respCallback) {
            // The callback runs on the callback's own executor; CallBizCallback records the thread
            // that created it, which is the thread calling setResponse.
            respCallback.getExecutor().execute(new CallBizCallback());
        }

        //对于发生故障的响应, 打印日志
        logIfResponseError(resp);
    }

    private class CallBizCallback implements Runnable {

        /**
         * Initialized when the task is constructed inside setResponse, so it holds the thread that
         * delivered the response.
         */
        final Thread createThread = Thread.currentThread();

        public void run() {
            // Same guard as for requests in DefaultMsgListener: if the executor ran the task
            // inline on the delivering thread and is not DIYExecutor, the callback is skipped and
            // only a warning is logged.
            if (createThread == Thread.currentThread() && respCallback.getExecutor() != DIYExecutor.getInstance()) {//不能在创建该任务的线程中执行业务回调方法
                String msg = LogResources.getLog(LogResources.IO_THREAD_CANNOT_CALLBACK, connResponse.getRequestId());
                LoggerInit.LOGGER.warn(msg);
                return;
            }

            //可以在当前线程做业务回调
            if (0 == connResponse.getResult()) {
                respCallback.handleResponse(connResponse.getAppResponse());
            } else if (respCallback instanceof ResponseCallback.ResponseCallbackExtends) {
                //当服务器处理发生错误/超时, 给用户服务器执行异常信息. 
                ((ResponseCallback.ResponseCallbackExtends) respCallback).onRemotingException(connResponse.getResult(), connResponse
                        .getErrorMsg(), connResponse.getErrorCause());
            } else {
                //当服务器处理发生错误/超时, 给用户服务器执行异常信息. 
                respCallback.onRemotingException(connResponse.getResult(), connResponse.getErrorMsg());
            }
        }
    }

    /**
     * 对于失败的响应, 进行日志打印
     */
    private void logIfResponseError(ConnectionResponse connResp) {
        // Only non-zero results are logged.
        if (0 == connResp.getResult()) {//正常响应
            return;
        }

        //错误信息
        try {
            // Any exception thrown while building or writing the log message is caught and
            // dropped, so logging never breaks setResponse.
            String errorMsg = connResp.getErrorMsg();
            String errorStack = connResp.getErrorStack();

            //请求数据
            final long requestId = connRequest.getId();
            Object appRequest = connRequest.getAppRequest();
            String client = connRequest.getClient().toString();

            //打印日志
            String msg = null;
            // A blank stack selects the shorter log template; otherwise the stack text is appended
            // to the message.
            if (StringUtils.isBlank(errorStack)) {
                msg = LogResources.getLog(LogResources.CONNECTION_RESP_ERROR, requestId, client, appRequest, errorMsg);
            } else {
                msg = LogResources.getLog(LogResources.CONNECTION_RESP_ERROR_STACK, requestId, client, appRequest, errorMsg,
                        errorStack);
            }
            LoggerInit.LOGGER.error(msg);
        } catch (Exception e) {//捕获所有的异常
        }
    }

    /**
     * 超时监测任务
     */
    private class TimeoutHandle implements Callable<Boolean> {

        /**
         * Builds a result-2 response whose message holds the measured wait; for example, waitBegin
         * 1000 and a current time of 4000 give 3000 ms. The client's putResponse result is
         * returned as the task result.
         */
        public Boolean call() {
            Client client = connRequest.getClient();//客户端

            //构造一个超时的响应, 并将响应放入到Client中
            final ConnectionResponse resp = new ConnectionResponse();
            final long waitMs = System.currentTimeMillis() - waitBegin;
            resp.setRequestId(connRequest.getId());
            resp.setResult(2);
            resp.setErrorMsg("响应超时[" + waitMs + "]ms.");
            return client.putResponse(resp);
        }
    }

    /**
     * 添加业务提供的回调对象
     */
    public void setRespCallback(ResponseCallback respCallback) {
        // Must be called before the response arrives, since setResponse reads this field only
        // once.
        this.respCallback = respCallback;
    }

    public IoFutureListener getWriteFutureListener() {
        return writeFutureListener;
    }

    /**
     * 请求写出完成后的监听器
     */
    private class WFL implements IoFutureListener {

        /**
         * Runs when the write of the request completes, successfully or not.
         */
        public void operationComplete(IoFuture future) {
            WriteFuture wf = UnsafeCast.cast(future);
            if (wf.isWritten()) {//写入成功
                //请求在写出前已加入客户端等待响应的请求队列
                waitBegin = System.currentTimeMillis();

                //添加超时任务, 响应已先到达时不再添加
                final TimeoutHandle timeoutHandle = new TimeoutHandle();
                synchronized (DefaultRespFuture.this) {
                    if (!isDone) {
                        // The isDone check and the scheduling share the lock with setResponse, so
                        // a response that arrived before the write completed prevents any timer;
                        // the delay is the request's respTimeout in milliseconds.
                        timeoutFuture = DefaultClientManager.timer.schedule(timeoutHandle, connRequest.getRespTimeout(),
                                TimeUnit.MILLISECONDS);
                    }
                }
                return;
            }

            // Oneway requests get no error response when sending fails.
            if (1 == connRequest.getDirection()) {
                //对于oneway的调用,发送失败也不返回错误response
                return;
            }

            //如果发送失败了,从等待队列中取出请求并设置响应,通知调用方
            final byte protocol = connRequest.getSerializeProtocol();
            ConnectionResponse resp = new ConnectionResponse();
            resp.setRequestId(connRequest.getId());
            resp.setSerializeProtocol(protocol);
            // Code 4 for an overflowing write and 1 for any other failure; the write future is
            // kept as the error cause, which getResponseAfterDone casts for code 4.
            resp.setResult(getErrorCode(wf));
            resp.setErrorMsg(LogResources.getLog(LogResources.REQUEST_SEND_FAIL, TRConstants.getResultCodeMsg(resp.getResult()), wf
                    .getSession()));
            resp.setErrorCause(wf);
            // The failure response goes to the client in the same way as a server reply or a
            // timeout response.
            connRequest.getClient().putResponse(resp);
        }

        private int getErrorCode(WriteFuture wf) {
            if (wf instanceof OverFlowWriteFuture) {//这次请求写发生了WriteOverFlow异常
                return 4;
            }
            return 1;
        }
    }

    //回调方法
    private ResponseCallback respCallback;

    //这次请求对应的请求对象
    private final ConnectionRequest connRequest;

    /**服务器没在给定的时间内返回响应,超时机制会被触发*/
    private ScheduledFuture<?> timeoutFuture;

    //开始等待response的时间
    private volatile long waitBegin;

    /**当remoting发送该请求时, 需要设置该listener*/
    private IoFutureListener writeFutureListener;
}
