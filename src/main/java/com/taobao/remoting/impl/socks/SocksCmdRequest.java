/*
 * Holds and serialises a SOCKS5 request. It writes the version, command, reserved byte and address
 * type, then the address in the form that type needs, then a two-byte port. Socks5IoHandler fills
 * one in for CONNECT and sends its encoded bytes.
 */
package com.taobao.remoting.impl.socks;

import com.alibaba.configserver.org.apache.mina.common.ByteBuffer;
import com.taobao.remoting.impl.NetUtil;

import java.io.UnsupportedEncodingException;

public class SocksCmdRequest implements SocksRequestPackage {
    public int version;
    public int cmd;
    /**
     * Stays zero unless set, and is written as the reserved byte.
     */
    public int rsv;
    public int atype;
    public String addr;
    public int port;

    @Override
    public void encode(ByteBuffer buf) {
        buf.put((byte)version);
        buf.put((byte)cmd);
        buf.put((byte)rsv);
        buf.put((byte)atype);

        // A null address still writes a placeholder of the right width: four or sixteen zero
        // bytes, or a domain of length one holding a single zero byte.
        if (atype == Socks5IoHandler.IPV4) {
            if(addr!=null){
                byte[] bytes = NetUtil.validIpV4ToBytes(addr);
                buf.put(bytes);
            }else{
                buf.putInt(0);
            }
        } else if (atype == Socks5IoHandler.IPV6) {
            if(addr!=null){
                buf.put(NetUtil.createByteArrayFromIpAddressString(addr));
            }else{
                buf.putLong(0l);
                buf.putLong(0l);
            }
        } else if (atype == Socks5IoHandler.DOMAIN) {
            if(addr!=null){
                // The length prefix is one byte and counts characters, and ISO-8859-1 encodes each
                // character as one byte.
                buf.put((byte) addr.length());
                try {
                    buf.put(addr.getBytes("ISO8859-1"));
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }else{
                buf.put((byte) 1);
                buf.put((byte) 0);
            }

        }
        // The cast keeps the low 16 bits, written big-endian. For example, port 1080 becomes the
        // bytes 0x04 0x38.
        buf.putShort((short)port);
    }

    @Override
    public String toString() {
        return "SocksCmdRequest [version=" + version + ", cmd=" + cmd
                + ", rsv=" + rsv + ", atype=" + atype + ", addr=" + addr
                + ", port=" + port + "]";
    }



}
