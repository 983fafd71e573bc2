/*
 * Writes and reads response frames. serialize reuses the request writer with the request/response
 * flag set to 1. deserialize reads a fixed header, then the connection part, then the application
 * payload if the header names an application type. That payload uses the ClassLoader of the
 * pending request with the same id, when that request has one. IO errors become a
 * DeserializeException carrying the response decoded so far.
 */
package com.taobao.remoting.serialize.impl;

import com.taobao.remoting.impl.ConnectionRequest;
import com.taobao.remoting.impl.ConnectionResponse;
import com.taobao.remoting.impl.DefaultClient;
import com.taobao.remoting.serialize.ClassLoaderSerialization;
import com.taobao.remoting.serialize.DefaultSerialization;
import com.taobao.remoting.util.BytesUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.mina.common.IoSession;

/**
 * 响应的序列化, 报文格式与请求相同(request标志为1)
 */
public class ConnResponseSerialization {
    /**
     * Offset of the direction byte within the header.
     */
    private static final int IDX_DIRECTION = 3;

    /**
     * Offset of the byte holding the length of the application type name.
     */
    private static final int IDX_APPTYPE = 9;

    public void serialize(ConnectionResponse response, byte protocol, OutputStream out) throws IOException {
        ConnRequestSerialization.serialize(response, (byte) 1 /*response*/, response.getDirection(),
                response.getAppResponse(), protocol, out);
    }

    /**
     * 若等待该响应的请求指定了ClassLoader, 则用它反序列化业务响应
     */
    public ConnectionResponse deserialize(InputStream is, byte protocol, IoSession session) throws DeserializeException {
        ConnectionResponse response = null;
        try {
            // The header is 13 + 1 = 14 bytes. The connection-part length is the 4-byte big-endian
            // int at offsets 5 to 8.
            byte[] headers = new byte[13 + 1];
            is.read(headers);

            int connLength = BytesUtil.bytes2int(headers, 5);
            byte[] connData = new byte[connLength];
            is.read(connData);
            // The connection part is decoded with the default serialization and this frame's
            // protocol; direction and protocol are then set from the header and the argument.
            response = (ConnectionResponse) DefaultSerialization.instance.deserialize(new ByteArrayInputStream(
                    connData), protocol);
            response.setDirection(headers[IDX_DIRECTION]);
            response.setSerializeProtocol(protocol);

            // Masking with 0xFF keeps lengths 128 to 255 from turning negative; for example, byte
            // 0x90 gives 144.
            int appTypeLen = headers[IDX_APPTYPE] & 0x000000FF;
            // A length of 0 means no application payload follows, so the response is returned
            // without an app response.
            if (0 == appTypeLen) {
                return response;
            }
            byte[] tmp = new byte[appTypeLen];
            is.read(tmp);
            // new String(byte[]) decodes with the platform default charset.
            String appType = new String(tmp);

            // The session is expected to carry a DefaultClient, as DefaultIoHandler.sessionCreated
            // arranges. When no pending request matches the id, request is null and the default
            // path is taken.
            ConnectionRequest request = ((DefaultClient) DefaultClient.findBySession(session))
                    .getPendingRequest(response.getRequestId());
            ClassLoader loader = null == request ? null : request.getClassLoader();
            if (null == loader) {
                // With no loader, the serializer is chosen by the app type name and reads straight
                // from the stream.
                response.setAppResponse(ConnRequestSerialization.getSerial(appType).deserialize(is, protocol));
            } else {
                // With a loader, the rest of the stream is read into a byte array first and
                // decoded from offset 0.
                response.setAppResponse(new ClassLoaderSerialization(loader).deserialize(protocol,
                        IOUtils.toByteArray(is), 0));
            }
        } catch (IOException ioe) {
            // response is still null if the failure came before the connection part was decoded.
            throw new DeserializeException(ioe, response);
        }
        return response;
    }
}
