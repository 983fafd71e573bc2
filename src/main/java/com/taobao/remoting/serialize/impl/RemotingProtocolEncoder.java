/*
 * Turns a ConnectionRequest or ConnectionResponse into a remoting frame using the message's own
 * serialize protocol; any other message fails with an IOException. The frame is built in a
 * SliceOutputStream, and each slice is written to MINA as its own buffer instead of being joined
 * into one array.
 */
package com.taobao.remoting.serialize.impl;

import com.taobao.remoting.Remoting;
import com.taobao.remoting.impl.ConnectionRequest;
import com.taobao.remoting.impl.ConnectionResponse;

import java.io.IOException;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class RemotingProtocolEncoder extends ProtocolEncoderAdapter {
    public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
        boolean isRequest = message instanceof ConnectionRequest;
        boolean isResponse = message instanceof ConnectionResponse;
        if (!(isRequest || isResponse)) {
            throw new IOException("不可识别的序列化对象: " + message); //$NON-NLS-1$
        }
        byte protocol;
        SliceOutputStream os = new SliceOutputStream();
        if (isRequest) {
            ConnectionRequest connReq = (ConnectionRequest) message;
            protocol = connReq.getSerializeProtocol();
            reqSerialize.serialize(connReq, protocol, os);
        } else {
            ConnectionResponse connRsp = (ConnectionResponse) message;
            protocol = connRsp.getSerializeProtocol();
            rspSerialize.serialize(connRsp, protocol, os);
        }

        // Slices are written in order, so their concatenation on the wire is the complete frame.
        for (byte[] slice : os.allSlices()) {
            out.write(ByteBuffer.wrap(slice));
        }
        // when serialization is reused, flush while holding the session lock
        if (Remoting.serialUtil().isReuseSerialization()) {
            synchronized (session) {
                out.flush();
            }
        }
    }

    private ConnRequestSerialization reqSerialize = new ConnRequestSerialization();

    private ConnResponseSerialization rspSerialize = new ConnResponseSerialization();
}
