/*
 * Runs a SOCKS5 client handshake as a MINA filter in front of a session. On open it sends the
 * greeting and decodes the proxy's method reply, then sends a CONNECT for the destination. It
 * forwards sessionOpened and raw traffic to the next filter only after a successful CONNECT reply.
 * A StateHodler shared with Socks5Decoder carries progress from INIT to AUTHED and then to
 * CONNECTED or ERROR. Handlers sit in a static map that one daemon thread scans every second,
 * closing sessions whose handshake outlasts the configured connect timeout.
 */
package com.taobao.remoting.impl.socks;

import com.alibaba.configserver.org.apache.mina.common.ByteBuffer;
import com.alibaba.configserver.org.apache.mina.common.IoFilter;
import com.alibaba.configserver.org.apache.mina.common.IoFilterAdapter;
import com.alibaba.configserver.org.apache.mina.common.IoSession;
import com.alibaba.configserver.org.apache.mina.common.support.BaseIoSession;
import com.alibaba.configserver.org.apache.mina.filter.codec.ProtocolDecoderOutput;
import com.alibaba.configserver.org.apache.mina.transport.socket.nio.SocketConnectorConfig;
import com.taobao.remoting.impl.NetUtil;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Socks5IoHandler extends IoFilterAdapter {
    final static Logger log = LoggerFactory.getLogger(Socks5IoHandler.class);
    static final int IPv6_LEN = 16;

    public static final int IPV4 = 1;
    public static final int DOMAIN = 3;
    public static final int IPV6 = 4;

    private static final int SOCKS5_VERSION = 5;
    private static final int CMD_CONNECT = 1;

    /**
     * Set when the handler is built, not when the socket opens, so the timeout covers everything
     * from construction up to a successful CONNECT reply.
     */
    private long startConnect = System.currentTimeMillis();

    private StateHodler state;
    private SocketAddress destinationAddress;
    private Socks5Decoder decoder;
    private SocketConnectorConfig cfg;
    private IoSession session;

    /**
     * Shared by every handler and started at most once, by tryStartConnectTimeoutThread.
     */
    private static volatile Thread checkConnectTimeoutThread;
    /**
     * Used as a concurrent set of handlers still handshaking. The watcher thread iterates over it
     * while session events remove entries, which ConcurrentHashMap's weakly consistent iterators
     * tolerate.
     */
    private static ConcurrentMap<Socks5IoHandler, Socks5IoHandler> clients = new ConcurrentHashMap<Socks5IoHandler, Socks5IoHandler>();

    public Socks5IoHandler(StateHodler stateHodler, SocketAddress destinationAddress, SocketConnectorConfig cfg) {
        this.decoder = new Socks5Decoder(stateHodler);
        this.state = stateHodler;
        this.destinationAddress = destinationAddress;
        this.cfg = cfg;
        // Registered before any session exists. Until sessionCreated stores the session, a timeout
        // here only unregisters the handler.
        this.clients.put(this, this);
        tryStartConnectTimeoutThread();
    }

    /**
     * Being synchronized together with the null check keeps concurrent constructors from starting
     * a second watcher.
     */
    private static synchronized void tryStartConnectTimeoutThread() {
        if (checkConnectTimeoutThread != null) {
            return;
        }
        checkConnectTimeoutThread = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    Iterator<Map.Entry<Socks5IoHandler, Socks5IoHandler>> iterator = clients.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<Socks5IoHandler, Socks5IoHandler> entry = iterator.next();
                        if (entry != null) {
                            entry.getKey().checkConnectTimeout();
                        }
                    }
                    try {
                        // Polling once a second makes timeouts fire late by up to a second. For
                        // example, with a 3000 ms timeout a stalled session closes somewhere
                        // between 3000 and about 4000 ms.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "tbremoting-socks-check-connect-timeout-thread");
        // As a daemon, the watcher does not keep the JVM alive.
        checkConnectTimeoutThread.setDaemon(true);
        checkConnectTimeoutThread.start();
    }

    protected void checkConnectTimeout() {
        // A zero or negative timeout disables the check, so the handler stays registered until it
        // connects, fails or closes.
        if (this.cfg.getConnectTimeoutMillis() <= 0) {
            return;
        }
        if (System.currentTimeMillis() - startConnect >= this.cfg.getConnectTimeoutMillis()) {
            clients.remove(this);
            if(session != null){
                session.close("timeout");
            }
        }
    }

    @Override
    public void sessionCreated(NextFilter nextFilter, IoSession session) throws Exception {
        super.sessionCreated(nextFilter, session);
        // Stored so that the watcher thread can close this session on timeout.
        this.session = session;
    }

    @Override
    public void sessionClosed(NextFilter nextFilter, IoSession session) throws Exception {
        super.sessionClosed(nextFilter, session);
        clients.remove(this);
    }

    @Override
    public void exceptionCaught(NextFilter nextFilter, IoSession session, Throwable cause) throws Exception {
        // Unregisters and closes the session before passing the error on, so a failed handshake is
        // not also timed out later.
        clients.remove(this);
        session.close(cause.getMessage());
        log.error("", cause);
        super.exceptionCaught(nextFilter, session, cause);
    }

    @Override
    public void sessionOpened(NextFilter nextFilter, IoSession session)
            throws Exception {
        // The next filter is not told the session opened yet. socksMessageReceived forwards
        // sessionOpened only after a successful CONNECT reply.
        SocksInit m = new SocksInit();
        log.debug("start socks hand shake,send first {}",m);
        session.write(encode(session, m));
    }

    public ByteBuffer encode(IoSession session, SocksRequestPackage message) throws Exception{
        // 128 bytes is only a starting size. Auto-expand lets a long domain name in the CONNECT
        // request grow the buffer.
        ByteBuffer buf = ByteBuffer.allocate(128);
        buf.setAutoExpand(true);

        SocksRequestPackage socksPackage = (SocksRequestPackage) message;
        socksPackage.encode(buf);

        // Flipping sets the limit to the bytes written and the position to zero, so exactly the
        // encoded request is sent.
        buf.flip();

        return buf;
    }

    @Override
    public void messageReceived(NextFilter nextFilter, IoSession session,
                                Object message) throws Exception {
        // Only raw byte buffers take part in the handshake. Any other object passes through
        // unchanged.
        if (!(message instanceof ByteBuffer)) {
            nextFilter.messageReceived(session, message);
            return;
        }

        // After a failed CONNECT reply, any further data is rejected with an exception.
        if(state.state == StateHodler.ERROR) {
            throw new IllegalStateException("socks connect failed!");
        }

        if (state.state == StateHodler.CONNECTED) {
            super.messageReceived(nextFilter, session, message);
            //no need socks handshak
            return;
        }

        // A fresh output for each call collects the decoder's results, so this filter can route
        // each item instead of forwarding it at once.
        SimpleProtocolDecoderOutput out = new SimpleProtocolDecoderOutput(session, nextFilter);

        ByteBuffer buf = (ByteBuffer) message;

        this.decoder.decode(session, buf, out);

        List<Object> list = out.getMessagQueue();
        // Handshake replies drive the state machine, and other items, such as leftover bytes after
        // the connect reply, go to the next filter. The connect reply is queued first, so
        // sessionOpened reaches the next filter before that data.
        for (Object o : list) {
            if (o instanceof SocksPackage) {
                socksMessageReceived(nextFilter, session, o);
            }else{
                super.messageReceived(nextFilter, session, o);
            }
        }

    }

    public void socksMessageReceived(NextFilter nextFilter, IoSession session,
            Object message) throws Exception {

        log.debug("current stsate is {},receive message {}",state.state,message);

        if(state.state == StateHodler.INIT) {
            if(!(message instanceof SocksInitOk)) {
                throw new IllegalStateException("expect reponse "+ SocksInitOk.class+" when INIT,but actual is "+message);
            }
            SocksInitOk initOk = (com.taobao.remoting.impl.socks.SocksInitOk)message;
            log.debug("receive initok {}",initOk);
            // AUTHED tells the decoder to expect a connect reply next, and the CONNECT request is
            // sent straight away.
            state.state = StateHodler.AUTHED;
            sendConnectRequest(session);
        }else if(state.state == StateHodler.AUTHED) {
            if(!(message instanceof SocksConnectResponse)) {
                throw new IllegalStateException("expect reponse "+ SocksInitOk.class+" when AUTHED,but actual is "+message);
            }
            SocksConnectResponse connectResponse = (com.taobao.remoting.impl.socks.SocksConnectResponse)message;
            log.debug("receive connect response {}",connectResponse);
            if(connectResponse.rep == Socks5CommandStatus.SUCCESS.byteValue()) {
                state.state = StateHodler.CONNECTED;
                // Unregistering stops the watcher from timing out an established tunnel. Then the
                // held-back sessionOpened is forwarded.
                clients.remove(this);
                super.sessionOpened(nextFilter, session);

            }else{
                state.state = StateHodler.ERROR;

                String reason="";
                // A status above ADDRESS_UNSUPPORTED has no enum constant to look up, so it is
                // reported by its number instead.
                if (connectResponse.rep <= Socks5CommandStatus.ADDRESS_UNSUPPORTED.byteValue()) {
                    reason = Socks5CommandStatus.valueOf((byte) connectResponse.rep).toString();
                }else{
                    reason = "unknown status code "+connectResponse.rep;
                }
                log.info("connect by socks5 proxy failed!,the reason is {}",reason);
                String execeptionMsg = "socks connect failed for reason "+reason;
                // The exception travels up to exceptionCaught, which unregisters the handler and
                // closes the session.
                throw new IllegalStateException(execeptionMsg);
            }
        }
    }

    private void sendConnectRequest(IoSession session) throws Exception{
        SocksCmdRequest cmd = new SocksCmdRequest();
        cmd.version = SOCKS5_VERSION;
        cmd.cmd = CMD_CONNECT;
        // The destination must be an InetSocketAddress; any other SocketAddress fails this cast.
        InetSocketAddress raddr = (InetSocketAddress) destinationAddress;

        int addrType;
        String rhost;

        // An unresolved address is sent as a domain name for the proxy to resolve. A resolved one
        // is sent as its literal IPv4 or IPv6 address.
        if (raddr.isUnresolved()) {
            addrType = DOMAIN;
            rhost = raddr.getHostString();
        } else {
            rhost = raddr.getAddress().getHostAddress();
            if( NetUtil.isValidIpV4Address(rhost) ) {
                addrType = IPV4;
            }else if( NetUtil.isValidIpV6Address(rhost)){
                addrType = IPV6;
            }else {
                throw new IllegalStateException("unknown address type: " + rhost);
            }
        }

        cmd.atype = addrType;
        cmd.addr = rhost;
        cmd.port = raddr.getPort();
        log.debug("sends socks5 connect cmd {}",cmd);
        session.write(encode(session, cmd));
    }


    /**
     * A holder shared by one handler and its decoder, so that state changes made in
     * socksMessageReceived decide which reply the decoder parses next. It starts at INIT.
     */
    public static class StateHodler{
        public static final int INIT = 0;
        public static final int AUTHED = 1;
        public static final int CONNECTED = 2;
        public static final int ERROR = 3;
        int state =INIT;
    }

    /**
     * Collects decoded objects in a list instead of forwarding them, which lets messageReceived
     * route handshake replies and payload differently.
     */
    public class SimpleProtocolDecoderOutput implements
    ProtocolDecoderOutput {
        private final IoFilter.NextFilter nextFilter;

        private final IoSession session;

        private final List<Object> messageQueue = new ArrayList<Object>();

        public SimpleProtocolDecoderOutput(IoSession session, IoFilter.NextFilter nextFilter) {
            this.nextFilter = nextFilter;
            this.session = session;
        }

        /**
         * {@inheritDoc}
         */
        public void write(Object message) {
            messageQueue.add(message);
            // Each decoded object is counted as a read message when the session type supports that
            // counter.
            if (session instanceof BaseIoSession) {
                ((BaseIoSession) session).increaseReadMessages();
            }
        }

        /**
         * {@inheritDoc}
         */
        public void flush() {
        }

        public List<Object> getMessagQueue() {
            return messageQueue;
        }
    }

}
