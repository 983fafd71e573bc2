/*
 * Dispatches each message that arrives on a connection. Requests get a prefilled response and go
 * to a request processor that is looked up first in this listener's own registry, then in the
 * connection's factory. Responses go to the connection's response queue, and any other type raises
 * an exception. Each request's handler runs on its processor's executor and writes its result
 * through an output wrapper that shares one response object with doRequest. When no handler can
 * run, the request is answered with result 1 and an error message.
 */
package com.taobao.remoting.impl;

import com.taobao.remoting.Connection;
import com.taobao.remoting.IOEventListener;
import com.taobao.remoting.RemotingException;
import com.taobao.remoting.RequestProcessor;
import com.taobao.remoting.util.DIYExecutor;
import com.taobao.remoting.util.LoggerInit;
import com.taobao.remoting.util.ProcessorUtil;

import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.logging.Log;

/**
 * 消息接收监听器
 */
class MessageReceivedListener implements IOEventListener.ConnectionMsgReceivedListener {
    private static final Log LOGGER = LoggerInit.LOGGER;

    /**
     * Called for each received message; the instanceof checks decide the path, so a
     * ConnectionResponse is handed over only when the connection is a DefaultConnection.
     */
    public void messageReceived(Connection connection, Object message) throws Exception {
        if (message instanceof ConnectionRequest) {
            final ConnectionRequest connRequest = (ConnectionRequest) message;
            doRequest(connection, connRequest);
        } else if ((message instanceof ConnectionResponse)) {
            ((DefaultConnection) connection).putResponseToQueue((ConnectionResponse) message);
        } else {
            // The exception propagates to the caller, so the unknown message gets no response on
            // the wire.
            throw new RemotingException("通讯层接收到了无法处理的类型的数据：" + message);
        }
    }

    /**
     * Builds one response per request and reuses it in every path: error replies, the handler's
     * output and the rejection callback.
     */
    private void doRequest(final Connection connection, final ConnectionRequest request) {
        final long requestId = request.getId();
        final byte direction = request.getDirection();
        final byte serializeProtocol = request.getSerializeProtocol();
        final Object appRequest = request.getAppRequest();
        // Echoing request id, direction and serialize protocol lets the reply be matched to its
        // request; AppResponseOutputImpl later reads the direction from this same object.
        final ConnectionResponse response = new ConnectionResponse();
        response.setRequestId(requestId);
        response.setDirection(direction);
        response.setSerializeProtocol(serializeProtocol);
        response.setHost(connection.getLocalAddress());
        final RequestProcessor.AppResponseOutput output = new AppResponseOutputImpl(connection, response);

        Class<?> appReqType = appRequest.getClass();
        final RequestProcessor processor = findProcessor(connection, appRequest);
        // The error response is written before the diagnostics below run, so a failure while
        // building the log cannot stop the caller from getting a reply.
        if (null == processor) {
            response.setResult(1);
            response.setErrorMsg("未找到对应的处理器，业务请求类名[" + appReqType.getName() + "].");
            connection.write(response);
            //debug日志：输出连接创建时的信息
            try {
                if (connection.isClientSide()) {
                    String url = connection.getClient().getConnectionUrl();
                    String createTime = (String) connection.getAttribute("createTime");
                    String createStack = (String) connection.getAttribute("createStack");
                    String createThread = (String) connection.getAttribute("createThread");
                    // A missing createProcessor attribute would throw on keySet below; the catch
                    // turns that into a printed stack trace only.
                    Map<Class<?>, RequestProcessor<?>> createProcessor = (Map<Class<?>, RequestProcessor<?>>) connection.getAttribute("createProcessor");
                    StringBuilder sb = new StringBuilder();
                    sb.append("**********连接上找不到请求类[" + appReqType + "]的processor. 连接创建时的信息:\n");
                    sb.append("* URL:").append(url).append("\n");
                    sb.append("* 创建时间:").append(createTime).append("\n");
                    sb.append("* 创建堆栈:").append(createStack).append("\n");
                    sb.append("* 创建线程:").append(createThread).append("\n");
                    sb.append("* 创建时的Processor:").append(createProcessor.keySet()).append("\n");
                    sb.append("* 当前时的Processor:").append(getProcessors().keySet());
                    LOGGER.warn(sb.toString());
                }
            } catch (Throwable t) {
                //这里的错误对与业务没有影响，但仍然打印到控制台
                t.printStackTrace();
            }
            return;
        }
        
        // Checked here so that a processor without an executor gets an error reply instead of a
        // NullPointerException on execute.
        if (null == processor.getExecutor()) {
            StringBuilder sb = new StringBuilder();
            sb.append("由于请求处理器返回的Executor为空，未处理请求").append(request);
            response.setResult(1);
            response.setErrorMsg(sb.toString());
            connection.write(response);
            return;
        }
        
        // Captured on the receiving thread so the task can tell whether the executor ran it inline
        // on that same thread.
        final Thread ioThread = Thread.currentThread();
        try {
            final class ProcessorExecuteTask implements Runnable {
                public void run() {
                    //不允许在通信层IO线程中处理业务请求（DIYExecutor除外）
                    if (ioThread == Thread.currentThread() && processor.getExecutor() != DIYExecutor.getInstance()) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("业务请求处理任务[" + appRequest + "]被取消，原因:");
                        sb.append("不能让通信层线程来处理业务请求.");
                        response.setResult(1);
                        response.setErrorMsg(sb.toString());
                        // Error replies are written straight to the connection, bypassing the
                        // one-way check in AppResponseOutputImpl.write.
                        connection.write(response);
                        LOGGER.warn(sb.toString());
                        return;
                    }
                    // The optional pre-processor hook receives id, protocol and direction before
                    // handleRequest, on the executor's thread.
                    if (processor instanceof RequestProcessor.RequestPreProcessor) {
                        ((RequestProcessor.RequestPreProcessor) processor).beforeHandleRequest(requestId, serializeProtocol, direction);
                    }
                    processor.handleRequest(appRequest, output);
                }
            }
            processor.getExecutor().execute(new ProcessorExecuteTask());
        } catch (RejectedExecutionException e) {
            // On rejection the processor receives the same output, so it can still write a reply
            // for the request.
            processor.onRejectedExecutionException(appRequest, output);
        }
    }

    /**
     * 找到合适的应用请求处理器
     */
    @SuppressWarnings("unchecked")
    private RequestProcessor<?> findProcessor(Connection conn, Object appRequest) {
        RequestProcessor<?> processor = null;
        // This listener's registry takes precedence; the connection factory is consulted only when
        // it has no match for the exact request class.
        processor = processors.findProcessor(appRequest.getClass());
        if (null != processor) {
            return processor;
        }
        return conn.getConnectionFactory().findProcessor(appRequest.getClass());
    }

    /**
     * 在本监听器上注册的请求处理器，找不到时再从连接工厂中查找
     */
    private ProcessorUtil processors = new ProcessorUtil();

    /**
     * Registry changes affect only requests looked up afterwards; tasks that are already queued
     * keep their processor.
     */
    public void registerProcessor(RequestProcessor<?> processor) {
        processors.registerProcessor(processor);
    }

    public <T> RequestProcessor<T> removeProcessor(Class<T> appRequestClazz) {
        return processors.removeProcessor(appRequestClazz);
    }

    public Map<Class<?>, RequestProcessor<?>> getProcessors() {
        return processors.getProcessors();
    }

    public void updateProcessors(Map<Class<?>, RequestProcessor<?>> newProcessors) {
        processors.updateProcessors(newProcessors);
    }

    /**
     * Created per request in doRequest and handed to the processor; it writes the shared response
     * back on the connection the request came from.
     */
    static class AppResponseOutputImpl implements RequestProcessor.AppResponseOutput {
        private Connection connection;
        private ConnectionResponse connResp;

        AppResponseOutputImpl(Connection _conn, ConnectionResponse _connResp) {
            this.connection = _conn;
            this.connResp = _connResp;
        }

        public long requestId() {
            return connResp.getRequestId();
        }

        public void write(Object appResp) {
            if (1 == connResp.getDirection()) {
                //单向请求不回写响应
                return;
            }
            // Each call overwrites the app response and writes the same response object again, so
            // calling write twice sends two replies with the same request id.
            connResp.setAppResponse(appResp);
            connection.write(connResp);
        }

        public String remoteHost() {
            return connection.getRemoteAddress();
        }

        public Connection getConnection() {
            return connection;
        }
    }

}
