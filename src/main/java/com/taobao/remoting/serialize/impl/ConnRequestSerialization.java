/*
 * Writes and reads the framed wire form of a connection request: a 14-byte header, the connection
 * object written by the default serializer, then the application object's class name and the
 * object itself written by a serializer looked up by that name. The static serialize is shared
 * with the response side. It fills the two length fields only after each body is written, by
 * reserving them as tagged placeholders in a SliceOutputStream. deserialize reads the same layout
 * back from a stream that starts at the header.
 */
package com.taobao.remoting.serialize.impl;

import com.taobao.remoting.Remoting;
import com.taobao.remoting.impl.ConnectionRequest;
import com.taobao.remoting.serialize.CustomSerialization;
import com.taobao.remoting.serialize.DefaultSerialization;
import com.taobao.remoting.serialize.SerializationUtil;
import com.taobao.remoting.util.BytesUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ConnRequestSerialization implements CustomSerialization<ConnectionRequest> {
    /**
     * Offsets in the 14-byte header: version 0, type 1, protocol 2, direction 3, reserved 4,
     * connection length 5 to 8, class-name length 9, application length 10 to 13.
     */
    private static final int IDX_DIRECTION = 3;

    private static final int IDX_APPTYPE = 9;

    /**
     * Returns the custom serializer registered for the class name, or the shared default
     * serializer when the lookup gives null.
     */
    static CustomSerialization<Object> getSerial(String type) {
        Remoting.serialUtil();
        CustomSerialization<Object> result = SerializationUtil.getCustom(type);
        if (null == result) {
            result = defaultSerial;
        }
        return result;
    }

    public void serialize(ConnectionRequest request, byte protocol, OutputStream out) throws IOException {
        serialize(request, (byte) 0 /*requset*/, request.getDirection(), request.getAppRequest(), protocol, out);
    }

    /**
     * 请求与响应共用的报文格式, 见 {@link RemotingProtocolDecoder}
     */
    static void serialize(Object connMessage, byte type, byte direction, Object appRequest, byte protocol,
            OutputStream out) throws IOException {
        // A null application object gives an empty name, so its length byte is 0 and deserialize
        // stops after the connection part.
        String appType = null != appRequest ? appRequest.getClass().getName() : ""; //$NON-NLS-1$
        // The cast requires out to be a SliceOutputStream, because only it supports the reserved
        // length fields below.
        SliceOutputStream bout = (SliceOutputStream) out;

        byte[] header = new byte[] { 13, type, protocol, direction, 0 };
        bout.write(header);

        bout.skipInt("connLength"); //$NON-NLS-1$
        // The name length is stored in a single byte, which deserialize reads back unsigned.
        bout.write((byte) appType.length());
        bout.skipInt("appLength"); //$NON-NLS-1$

        int curSize = bout.size();
        defaultSerial.serialize(connMessage, protocol, bout);
        // The length is the growth in total size across the write, e.g. size 14 before and 54
        // after records 40.
        bout.writeSkippedInt("connLength", bout.size() - curSize); //$NON-NLS-1$

        bout.write(appType.getBytes());
        curSize = bout.size();
        getSerial(appType).serialize(appRequest, protocol, bout);
        // This length covers only the application object bytes, not the class name written before
        // it.
        bout.writeSkippedInt("appLength", bout.size() - curSize); //$NON-NLS-1$
    }

    public ConnectionRequest deserialize(InputStream is, byte protocol) throws DeserializeException {
        ConnectionRequest request = null;
        try {
            // Reads the whole header, including fields this method ignores, so the stream then
            // sits at the first connection byte.
            byte[] headers = new byte[13 + 1];
            is.read(headers);// 下标从0开始

            byte direction = headers[IDX_DIRECTION];

            int connLength = BytesUtil.bytes2int(headers, 5);
            byte[] connData = new byte[connLength];
            is.read(connData);
            request = (ConnectionRequest) defaultSerial.deserialize(new ByteArrayInputStream(connData), protocol);
            // The direction comes from the header byte and replaces whatever the deserialized
            // connection object held.
            request.setDirection(direction);
            request.setSerializeProtocol(protocol);

            // The mask reads the length byte as unsigned, so a stored 200 stays 200 instead of
            // -56.
            int appTypeLen = headers[IDX_APPTYPE] & 0x000000FF;
            if (0 == appTypeLen) {
                // 支持业务对象是可选的
                request.setSerializeProtocol(protocol);
                request.setAppRequest(null);
                return request;
            }
            byte[] tmp = new byte[appTypeLen];
            is.read(tmp);
            String appType = new String(tmp);
            // The application length field is not consulted; the chosen serializer reads the
            // object from the rest of the stream.
            Object appRequest = getSerial(appType).deserialize(is, protocol);
            request.setSerializeProtocol(protocol);
            request.setAppRequest(appRequest);

        } catch (IOException ioe) {
            // Carries the request decoded so far, or null when the connection part itself failed,
            // so the decoder can still answer it.
            throw new DeserializeException(ioe, request);
        }

        return request;
    }

    /**
     * Shared default serializer, used for every connection object and as the fallback for
     * unregistered application types.
     */
    private static final CustomSerialization<Object> defaultSerial = new DefaultSerialization();
}
