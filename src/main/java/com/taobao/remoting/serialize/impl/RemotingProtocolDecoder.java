/*
 * Decodes the remoting frame format from a MINA byte stream, keeping partial frames across reads
 * in a session attribute. decode joins new bytes to any saved remainder and calls doDecode until a
 * frame is incomplete or the data runs out. doDecode checks the header, waits for the full body,
 * and passes the frame to the request or response serializer according to the request flag.
 * Decoded messages go to the MINA output. On a deserialization failure a request is answered with
 * an error response on the session, while a failed response is handed to the connection's client.
 */
package com.taobao.remoting.serialize.impl;

import com.taobao.remoting.Connection;
import com.taobao.remoting.impl.ConnectionRequest;
import com.taobao.remoting.impl.ConnectionResponse;
import com.taobao.remoting.impl.DefaultConnection;
import com.taobao.remoting.util.LoggerInit;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderAdapter;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * 协议头(14 bytes): version:1 request:1 protocol:1 direction:1 reserved:1
 * conLength:4 appTypeNameLength:1 appObjectLength:4; 之后依次为
 * ConnRequest/Response, appTypeName, AppObject(RequestObject/Response)
 */
public class RemotingProtocolDecoder extends ProtocolDecoderAdapter {

    private static final String INVALID_PROTOCOL_HEADER_PREFFIX = "非法的报文头字段: ";

    /**
     * 解码数据
     */
    public final void decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception {
        boolean usingSessionBuffer = true;
        ByteBuffer buf = (ByteBuffer) session.getAttribute(BUFFER);
        // If we have a session buffer, append data to that; otherwise
        // use the buffer read from the network.
        if (buf != null) {
            // After put the saved buffer is in write mode; flip makes it readable from the start
            // of the earlier leftover followed by the new bytes.
            buf.put(in);
            buf.flip();
        } else {
            buf = in;
            usingSessionBuffer = false;
        }

        boolean keepRemaining = true;
        try {
            boolean decoded = true;
            while (decoded && buf.hasRemaining()) {
                int oldPos = buf.position();
                try {
                    // Call the decoder with the read bytes
                    decoded = doDecode(session, buf, out);
                    if (decoded) {
                        // Returning true without consuming bytes would repeat the loop forever, so
                        // it is rejected.
                        if (buf.position() == oldPos) {
                            throw new IllegalStateException("doDecode() can't return true when buffer is not consumed.");
                        }

                    } else {
                        // Reset the buffer if the decoder did not
                        // decode anything.
                        buf.position(oldPos);
                    }
                } catch (IOException ioe) {
                    // A bad version byte means the stream position cannot be trusted, so
                    // everything buffered is dropped. Other IOExceptions come after doDecode has
                    // already moved past the frame; they are swallowed, and decoded keeps its
                    // previous true value, so the loop continues with the next frame.
                    if (ioe.getMessage().contains(INVALID_PROTOCOL_HEADER_PREFFIX)) {
                        keepRemaining = false;// 直接清除
                        return;
                    }
                }
            }

        } finally {
            // Leftover bytes are a partial frame: the session buffer is compacted in place, or a
            // network buffer is copied into a new session buffer. With nothing left, or after a
            // bad header, any session buffer is removed and released.
            if (buf.hasRemaining() && keepRemaining) {
                if (usingSessionBuffer) {
                    buf.compact();
                } else {
                    storeRemainingInSession(buf, session);
                }
            } else if (usingSessionBuffer) {
                removeSessionBuffer(session);
            }
        }
    }

    protected boolean doDecode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception {
        int origonPos = in.position();
        // All 14 header bytes are needed before any length field can be read.
        if (in.remaining() < 14) {
            return false;// 未完全接受头部数据
        }
        byte protocolVer = in.get();
        if (13 != protocolVer) {
            IOException ioe = new IOException(INVALID_PROTOCOL_HEADER_PREFFIX + protocolVer + ", " + session); //$NON-NLS-1$
            LoggerInit.LOGGER.warn(ioe.getMessage(), ioe);
            throw ioe;
        }

        byte requestFlag = in.get();// request 0 or response 1

        byte protocol = in.get();

        in.get();// PlaceHolder - tcp direction

        in.get();// PlaceHolder

        int conLength = in.getInt();// Connection Object Length;

        // The mask reads the name length unsigned, so values up to 255 are possible.
        int appClassNameLength = in.get() & 0xFF;// Application ClassName Length

        int appLength = in.getInt();// Application Object Length

        // Example: connection 40, name 3 and application 20 bytes give a body of 63 and a whole
        // frame of 77.
        int expectedBodyLength = conLength + appClassNameLength + appLength;
        if (in.remaining() < expectedBodyLength) { // 没有完整的报文
            // Rewinds to the frame start so the header is parsed again once more data arrives.
            in.position(origonPos);
            return false;
        } else {
            // The position moves past the whole frame before deserializing, so a failure below
            // still consumes exactly that frame.
            in.position(origonPos + 14 + expectedBodyLength);
        }

        // The stream covers the header as well, because the serializers read the header fields
        // themselves.
        ByteArrayInputStream is = new ByteArrayInputStream(in.array(), origonPos, 14 + expectedBodyLength);

        if (0/*request*/== requestFlag) {
            ConnectionRequest request = null;
            try {
                request = reqSerialize.deserialize(is, protocol);
                out.write(request);
            } catch (DeserializeException ioe) {
                request = ioe.getRequest();
                if (null != request) {
                    // Sends the peer an error response with result 1 and the failure message,
                    // built from the partly decoded request.
                    ConnectionResponse resp = ConnectionResponse.getResponse(request);
                    resp.setResult(1);
                    resp.setErrorMsg("反序列化业务请求时出现错误:" + ioe.getMessage()); //$NON-NLS-1$
                    session.write(resp);
                }
                // Rethrown after replying; decode catches it and goes on with the next frame.
                throw ioe;

            }

        } else {
            ConnectionResponse response = null;
            try {
                response = rspSerialize.deserialize(is, protocol, session);
                out.write(response);
            } catch (DeserializeException ioe) {
                // Uses the partly decoded response, or a blank one, marks it with result 5 and the
                // cause, and gives it to the client of the connection found for this session.
                response = null != ioe.getResponse() ? ioe.getResponse() : new ConnectionResponse();
                response.setThrowable(ioe);
                response.setResult(5);
                Connection conn = DefaultConnection.findBySession(session);
                conn.getClient().putResponse(response);
                throw ioe;
            }

        }

        return true;
    }

    /**
     * Releases any partial frame still buffered when the session's decoder is disposed.
     */
    public void dispose(IoSession session) throws Exception {
        // Clean up the buffer.
        removeSessionBuffer(session);
    }

    private void removeSessionBuffer(IoSession session) {
        ByteBuffer buf = (ByteBuffer) session.removeAttribute(BUFFER);
        if (buf != null) {
            buf.release();
        }
    }

    private void storeRemainingInSession(ByteBuffer buf, IoSession session) {
        // Same starting capacity but auto-expanding, so later reads can be appended without
        // overflow.
        ByteBuffer remainingBuf = ByteBuffer.allocate(buf.capacity());
        remainingBuf.setAutoExpand(true);

        // Keeps the byte order so the getInt length reads give the same values as on the network
        // buffer.
        remainingBuf.order(buf.order());
        remainingBuf.put(buf);
        session.setAttribute(BUFFER, remainingBuf);
    }

    /**
     * Session attribute key under which the unfinished bytes are kept between decode calls.
     */
    private static final String BUFFER = CumulativeProtocolDecoder.class.getName() + ".Buffer"; //$NON-NLS-1$

    private ConnRequestSerialization reqSerialize = new ConnRequestSerialization();

    private ConnResponseSerialization rspSerialize = new ConnResponseSerialization();

}
