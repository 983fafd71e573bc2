/*
 * Routes each decoded message arriving on a connection: requests are dispatched to a request
 * processor and responses are handed to the connection's client. For a request, a matching
 * ConnectionResponse is built first on the I/O thread, copying the request id, direction and
 * serialize protocol. A processor is then looked up, first in this listener's own registry and
 * then in the connection factory's. If none is found, an error response is written at once;
 * otherwise the work is submitted to the processor's executor. The processor answers through an
 * AppResponseOutputImpl that wraps the same prepared response and allows only one write.
 */
package com.taobao.remoting.impl;

import com.taobao.remoting.Connection;
import com.taobao.remoting.IOEventListener;
import com.taobao.remoting.RequestProcessor;
import com.taobao.remoting.locale.LogResources;
import com.taobao.remoting.util.DIYExecutor;
import com.taobao.remoting.util.LoggerInit;
import com.taobao.remoting.util.ProcessorUtil;

import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * ConnectionMsgReceivedListener实现类<br>
 * 一旦完成解码, 就由这个类处理消息
 */
@SuppressWarnings("unchecked")
class DefaultMsgListener implements IOEventListener.ConnectionMsgReceivedListener {

    /**
     * Any message that is not a ConnectionRequest is treated as a response to a request this side
     * sent, so it is cast and passed to the owning DefaultClient.
     */
    public void messageReceived(Connection conn, Object message) throws Exception {
        DefaultConnection connection = (DefaultConnection) conn;
        if (message instanceof ConnectionRequest) {
            doRequest(connection, (ConnectionRequest) message);
        } else {
            DefaultClient client = (DefaultClient) connection.getClient();
            client.putResponse((ConnectionResponse) message);
        }
    }

    private void doRequest(final DefaultConnection connection, final ConnectionRequest request) {
        //这些变量需要在业务线程中使用, 使用final变量存储
        final long requestId = request.getId();
        final byte direction = request.getDirection();
        final byte serializeProtocol = request.getSerializeProtocol();
        final Object appRequest = request.getAppRequest();
        final Thread ioThread = Thread.currentThread();//io线程
        // Recorded before the processor lookup, so the protocol is stored even when the request is
        // refused below.
        connection.setLastRequestProtocol(serializeProtocol);//记录最后一次请求对应的序列化协议

        // Prepared on the I/O thread and shared by the error paths and by the output object, so
        // every reply carries the request's id, direction and protocol.
        final ConnectionResponse response = new ConnectionResponse();//预先构造该请求对应的响应
        response.setRequestId(requestId);
        response.setDirection(direction);
        response.setSerializeProtocol(serializeProtocol);//设置与request一致的序列化协议号
        response.setHost(connection.getLocalAddress());
        final RequestProcessor.AppResponseOutput output = new AppResponseOutputImpl(connection, response);

        final Class<?> appReqType = appRequest.getClass();//方便后面使用

        //查找处理该请求的Processor(业务处理器)
        final RequestProcessor processor = findProcessor(connection, appRequest);
        //如果没有找到Processor, 服务器拒绝这次请求, 返回错误响应
        if (null == processor) {
            String msg = LogResources.getLog(LogResources.REQUEST_PROCESSOR_NOT_FOUND, appReqType.getName());
            // Result code 1 marks a failed request; on the calling side DefaultRespFuture turns
            // any code other than 0, 2 or 4 into a RemotingException carrying this message.
            response.setResult(1);
            response.setErrorMsg(msg);
            connection.write(response, null);
            return;
        }

        //获取处理请求所用的Executor
        final Executor requestExecutor = processor instanceof RequestProcessor.MultiExecutorRequestProcessor ? ((RequestProcessor.MultiExecutorRequestProcessor) processor)
                .getExecutor(appRequest)
                : processor.getExecutor();

        // ioThread was captured outside the job. If the executor runs the job inline on the I/O
        // thread and is not the DIYExecutor singleton, the job only writes an error response and
        // logs a warning. This keeps business work off the I/O thread unless that executor is the
        // one chosen.
        Runnable bizJob = new Runnable() {
            public void run() {
                //对于该消息, 如果使用当前I/O线程作为业务线程, 那么直接返回错误
                if (ioThread == Thread.currentThread() && requestExecutor != DIYExecutor.getInstance()) {
                    String msg = LogResources.getLog(LogResources.IO_THREAD_CANNOT_DO_REQUEST, requestId, appRequest);
                    response.setResult(1);
                    response.setErrorMsg(msg);
                    connection.write(response, null);
                    LoggerInit.LOGGER.warn(msg);
                    return;
                }
                //可以直接做业务处理
                if (processor instanceof RequestProcessor.RequestPreProcessor) {//如果处理器需要在处理该请求前做某些动作
                    ((RequestProcessor.RequestPreProcessor) processor).beforeHandleRequest(requestId, serializeProtocol, direction);
                }
                // The processor replies through output, which accepts a single write; a second
                // write throws IllegalStateException.
                processor.handleRequest(appRequest, output);
            }
        };

        try {
            requestExecutor.execute(bizJob);
        } catch (RejectedExecutionException e) {//当执行器线程满时, 执行该请求抛出该异常
            // No response is written here; the processor decides what to send back through output
            // when its executor refuses the job.
            processor.onRejectedExecutionException(appRequest, output);
        }
    }

    /**
     * 该应用层类型对应的请求处理器
     */
    private RequestProcessor<?> findProcessor(Connection conn, Object appRequest) {
        //与该监听器关联的Processors
        RequestProcessor<?> processor = processors.findProcessor(appRequest.getClass());
        // Processors registered on this listener take precedence over those registered on the
        // connection's factory for the same request class.
        if (null != processor) {
            return processor;
        }

        //与该Connection所属ConnectionFactory关联的Processors
        return conn.getConnectionFactory().findProcessor(appRequest.getClass());
    }

    //单个DefaultConnection中的Processors
    private ProcessorUtil processors = new ProcessorUtil();

    /**
     * Registrations go to this listener's own ProcessorUtil and affect every lookup made after the
     * call.
     */
    public void registerProcessor(RequestProcessor<?> processor) {
        processors.registerProcessor(processor);
    }

    public <T> RequestProcessor<T> removeProcessor(Class<T> appRequestClazz) {
        return processors.removeProcessor(appRequestClazz);
    }

    public Map<Class<?>/*请求应用层数据类型*/, RequestProcessor<?>/*处理器*/> getProcessors() {
        return processors.getProcessors();
    }

    public void updateProcessors(Map<Class<?>, RequestProcessor<?>> newProcessors) {
        processors.updateProcessors(newProcessors);
    }

    /**
     * 业务方调用write输出对某个request的响应
     */
    static private class AppResponseOutputImpl implements RequestProcessor.AppResponseOutput {

        private Connection connection;
        private ConnectionResponse connResp;
        /**
         * Set before the oneway check, so a second write throws even for oneway requests that
         * never send anything.
         */
        private boolean isResponseSet = false;

        AppResponseOutputImpl(Connection _conn, ConnectionResponse _connResp) {
            connection = _conn;
            connResp = _connResp;
        }

        public long requestId() {
            return connResp.getRequestId();
        }

        //同一个响应只能写入一次, 业务方不能调用多次
        public void write(Object appResp) {
            if (isResponseSet) {
                throw new IllegalStateException("########## 不能重复向AppResponseOutput写入响应.");
            }
            isResponseSet = true;

            // Direction 1 marks oneway: the call is recorded as written, but nothing goes back to
            // the peer.
            if (1 == connResp.getDirection()) {//oneway直接返回
                return;
            }

            //需要返回才处理
            connResp.setAppResponse(appResp);
            // The app response is attached to the response prepared in doRequest and written with
            // no completion listener.
            connection.write(connResp, null);
        }

        public String remoteHost() {
            return connection.getRemoteAddress();
        }

        public Connection getConnection() {
            return connection;
        }
    }
}
