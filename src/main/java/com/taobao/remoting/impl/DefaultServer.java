/*
 * Runs a TCP server on a MINA SocketAcceptor whose filter chain serializes objects, and sends
 * requests to groups of accepted connections. The lifecycle is one-way: start binds the socket and
 * registers a shutdown hook, and once stop has run the server can never start again. Group sends
 * take a connection snapshot for a group name or pick one connection through the current
 * GroupConnectionStrategy, which by default chooses at random. They then send through each
 * connection's client. Multi-target callback sends wrap the caller's callback in per-target
 * callbacks that collect results in a shared map. The caller's callback fires once when every
 * target has answered or failed.
 */
package com.taobao.remoting.impl;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import com.taobao.remoting.Connection;
import com.taobao.remoting.RemotingException;
import com.taobao.remoting.RequestControl;
import com.taobao.remoting.ResponseCallback;
import com.taobao.remoting.ResponseFuture;
import com.taobao.remoting.ResponseOfRequest;
import com.taobao.remoting.Server;
import com.taobao.remoting.locale.LogResources;
import com.taobao.remoting.util.LoggerInit;
import com.taobao.remoting.util.StringUtils;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executor;

/**
 * Server接口简单实现类
 * 
 *
 */
public class DefaultServer extends DefaultConnectionFactory implements Server {

    /**
     * Passed to the acceptor as the listen backlog, the queue of pending connections not yet
     * accepted.
     */
    private static final int BACKLOG_SIZE = 1024;
    final InetSocketAddress serverSocket;
    final IoAcceptor acceptor;

    public DefaultServer(int _port) {
        this(null, _port);
    }

    /**
     * @param _bindIP: 为空时为任意地址, 否则绑定到指定的ip地址
     * @param _port: 服务器listen的端口
     */
    public DefaultServer(String _bindIP, int _port) {
        // A blank bind IP binds the wildcard address, listening on every local interface.
        if (StringUtils.isBlank(_bindIP)) {
            serverSocket = new InetSocketAddress(_port);
        } else {
            serverSocket = new InetSocketAddress(_bindIP, _port);
        }

        acceptor = new SocketAcceptor(processorCount, IO_THREAD_POOL);
        SocketAcceptorConfig cfg = (SocketAcceptorConfig) acceptor.getDefaultConfig();
        cfg.setBacklog(BACKLOG_SIZE);//listener的backlog大小
        // In MINA, MANUAL adds no executor filter, so events are handled on the I/O threads and
        // the processor executors decide where work runs.
        cfg.setThreadModel(ThreadModel.MANUAL);
        cfg.getFilterChain().addLast("objectserialize", CODEC_FILTER);//序列化编解码过滤器
    }

    @Override
    public synchronized void start() throws RemotingException {
        // Checked before started, so a stopped server refuses to start even though stop also
        // cleared started.
        if (stopped) {//不能启动一个已经关闭的服务器
            throw new RemotingException("不能启动已经关闭的DefaultServer");
        }

        if (started) {//已经启动了
            return;
        }

        final IoHandler ioHandler = new DefaultIoHandler(this);
        try {
            // started is set only after bind succeeds; a bind failure is wrapped in a
            // RemotingException and leaves the server not started.
            acceptor.bind(serverSocket, ioHandler);
            started = true;//标记启动
            LoggerInit.LOGGER.warn("服务器已启动：" + serverSocket);
        } catch (Exception e) {
            throw new RemotingException("启动Server失败", e);
        }

        /**添加Jvm关闭事件监听*/
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                DefaultServer.this.stop();
            }
        });
    }

    /**
     * May run before start or more than once; each call marks the server stopped for good and
     * unbinds every address.
     */
    public synchronized void stop() {
        started = false;
        stopped = true;//标记该Server已经停止, 不能再启动

        //停止运行+解除绑定
        acceptor.unbindAll();
        LoggerInit.LOGGER.warn("服务器已停止运行：" + serverSocket);
    }

    /**
     * Sends one request to one connection of each group and collects one result per group. The
     * caller's callback fires once the map holds an entry for every key of groupDatas. With groups
     * A and B, for example, it fires on whichever reply arrives second.
     */
    public void sendToGroups(final Map<String, Object> groupDatas, final ResponseCallback.GroupRandomResponseCallback callback,
            final long timeout, final Object... callbackArgs) throws RemotingException {
        final Map<String, ResponseOfRequest> responses = new HashMap<String, ResponseOfRequest>();

        for (Map.Entry<String, Object> tmp : groupDatas.entrySet()) {
            final String group = tmp.getKey();
            final Object data = tmp.getValue();

            //生成一个分组中只有一个机器IP回调的callback
            final Connection connection = connSelector.getConnection(group);
            // When the group has no connection, the address is null and the port -1 in the error
            // result.
            final String remoteIp = null != connection ? connection.getRemoteAddress() : null;
            final int remotePort = null != connection ? connection.getRemotePort() : -1;
            final ResponseCallback innerCallback = new ResponseCallback() {
                public Executor getExecutor() {
                    return callback.getExecutor();
                }

                //正常返回的回调
                public void handleResponse(Object appResp) {
                    onGroupResponse(new ResponseOfRequest(appResp, remoteIp, remotePort));
                }

                //出现异常的回调
                public void onRemotingException(int errorType, String errorMsg) {
                    onGroupResponse(new ResponseOfRequest(errorType, errorMsg, remoteIp, remotePort));
                }

                private void onGroupResponse(ResponseOfRequest groupResp) {
                    // Keys are group names, which are unique in groupDatas, so the size reaches
                    // groupDatas.size() exactly once.
                    synchronized (responses) {
                        responses.put(group, groupResp);
                        if (responses.size() == groupDatas.size()) {
                            callback.handleResponses(responses, callbackArgs);//回调
                        }
                    }
                }
            };

            //发送, 每个分组只返回1个数据
            if (null != connection) {//分组存在
                final RequestControl control = new RequestControlImpl((byte) 1, timeout);
                connection.getClient().invokeWithCallback(data, innerCallback, control);
            } else {//分组不存在 就认为1个连接都拿不到
                // A missing group is answered at once with error code 3 on the calling thread, so
                // if every group is missing the final callback runs before this method returns.
                innerCallback.onRemotingException(3, LogResources.getLog(
                        LogResources.SERVER_EMPTY_GROUP, group));
            }
        }

    }

    public void sendToGroupOneway(String group, Object payloadObject) throws RemotingException {
        Connection connection = connSelector.getConnection(group);
        // Unlike sendToGroups, a missing group makes the oneway send throw instead of producing an
        // error result.
        if (connection == null) {
            throw new RemotingException(LogResources.getLog(LogResources.SERVER_EMPTY_GROUP, group));
        }
        final RequestControl control = new RequestControlImpl((byte) 1);
        connection.getClient().oneway(payloadObject, control);

    }

    public void sendToGroupAllOneway(String group, Object payload, byte protocol) {
        final RequestControl control = new RequestControlImpl(protocol);
        // Iterates a snapshot of the group; an empty group sends nothing and reports nothing.
        for (Connection conn : groupConnectionSnapshot(group)) {
            conn.getClient().oneway(payload, control);
        }
    }

    public void sendToGroupAllCallback(String group, Object payload, ResponseCallback.MultiResponseCallback totalCallback,
            byte protocol, long waitTimeoutMs) {

        //实现的原理和GroupRandomResponseCallback有些类似
        final Collection<Connection> conns = groupConnectionSnapshot(group);
        final ConnectionsWithOneCallback help = new ConnectionsWithOneCallback(conns, totalCallback);
        // An empty group triggers the total callback at once with an empty list on the calling
        // thread, and the loop below then does nothing.
        if (conns.isEmpty()) {//分组为空, 没有响应可等, 直接回调
            totalCallback.onMultiResponse(new ArrayList<ResponseOfRequest>());
        }
        for (Connection conn : conns) {
            // Each connection gets its own control and its own wrapped callback from the helper.
            final RequestControl control = new RequestControlImpl(protocol, waitTimeoutMs);
            conn.getClient().invokeWithCallback(payload, help.getConnectionCallback(conn),
                    control);
        }
    }

    /**将多个Connection的回调请求,经过封装内部统一处理*/
    static class ConnectionsWithOneCallback {

        /**
         * The collection size fixes how many per-connection results must arrive before the total
         * callback fires.
         */
        final Collection<Connection> connections;
        final ResponseCallback.MultiResponseCallback totalCallback;
        final Map<Connection, ResponseCallback> conn2callback;
        final Map<Connection, ResponseOfRequest> appResponses;

        /**
         * @param _conns: 所有的连接
         * @param _totalCallback: 请求总回调
         */
        public ConnectionsWithOneCallback(Collection<Connection> _conns, ResponseCallback.MultiResponseCallback _totalCallback) {
            connections = _conns;
            totalCallback = _totalCallback;

            conn2callback = new HashMap<Connection, ResponseCallback>();
            appResponses = new HashMap<Connection, ResponseOfRequest>();

            // A callback is created per connection up front, each tagging its result with that
            // connection's remote address and port.
            for (final Connection conn : _conns) {//初始化/添加回调
                conn2callback.put(conn, new ResponseCallback() {

                    public Executor getExecutor() {
                        return totalCallback.getExecutor();
                    }

                    public void handleResponse(Object appResponse) {
                        onCallback(new ResponseOfRequest(appResponse, conn.getRemoteAddress(), conn.getRemotePort()));
                    }

                    public void onRemotingException(int errorType, String errorMsg) {
                        onCallback(new ResponseOfRequest(errorType, errorMsg, conn.getRemoteAddress(), conn
                                .getRemotePort()));
                    }

                    /**只有所有的连接都设置了响应,才有回调*/
                    private void onCallback(ResponseOfRequest resp) {
                        // The shared map is locked so results arriving on different executor
                        // threads are counted correctly.
                        synchronized (appResponses) {
                            appResponses.put(conn, resp);
                            if (appResponses.size() == connections.size()) {
                                // The list is copied from the map's values, so its order follows
                                // the HashMap, not the order of the connections.
                                totalCallback.onMultiResponse(new ArrayList<ResponseOfRequest>(appResponses.values()));
                            }
                        }
                    }

                });
            }
        }

        public ResponseCallback getConnectionCallback(Connection connection) {
            // Returns null for a connection that was not in the collection given to the
            // constructor.
            return conn2callback.get(connection);
        }
    }

    public ResponseFuture invokeWithFuture(final Object appRequest, Connection connection, final long waitTimeoutMs,
            final byte protocol) throws RemotingException {
        // The request is sent on the given connection's client with a control built from the
        // protocol and wait timeout.
        final RequestControl control = new RequestControlImpl(protocol, waitTimeoutMs);
        return connection.getClient().invokeWithFuture(appRequest, control);
    }

    public int getPort() {
        return serverSocket.getPort();
    }

    public String getBindIp() {
        // When no bind IP was given, this is the host address of the wildcard address.
        return serverSocket.getAddress().getHostAddress();
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isStopped() {
        return stopped;
    }

    /**
     * 一个Group中,随机获取Connection的实现
     * 
     * @param group: 机器组名
     */
    private Connection randomGetConnectionByGroup(String group) {
        // Works on a snapshot so concurrent changes to the group do not affect the choice.
        Collection<Connection> connections = groupConnectionSnapshot(group);//获取分组连接的快照
        if (connections.isEmpty()) {//为空的, 返回Null
            return null;
        }

        if (connections.size() == 1) {//仅拥有一个Connection
            return connections.iterator().next();
        }

        Connection[] connectionsArray = new Connection[connections.size()];
        connectionsArray = connections.toArray(connectionsArray);
        // The index is uniform over the snapshot; with three connections, nextInt(3) yields 0, 1
        // or 2.
        return connectionsArray[random.nextInt(connections.size())];//返回随机
    }

    /**
     * Shared by all group selections; java.util.Random can be used from several threads at once.
     */
    final Random random = new Random();
    private volatile boolean started = false;
    private volatile boolean stopped = false;

    /**
     * Volatile so a strategy set by setGroupConnectionStrategy is seen by later sends on other
     * threads without locking.
     */
    private volatile GroupConnectionStrategy connSelector = new RandomConnectionStrategy();

    private class RandomConnectionStrategy implements GroupConnectionStrategy {
        public Connection getConnection(String groupName) {
            return randomGetConnectionByGroup(groupName);
        }
    }

    @Override
    public void setGroupConnectionStrategy(GroupConnectionStrategy strategy) {
        // A null strategy is rejected, so connSelector is never null.
        if (null == strategy) {
            throw new IllegalArgumentException();
        }
        this.connSelector = strategy;
    }

}
