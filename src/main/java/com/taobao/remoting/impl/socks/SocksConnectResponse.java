/*
 * Parses the proxy's SOCKS5 reply to CONNECT: four header bytes, then a bound address whose length
 * depends on the address type, then a port. If the reply is incomplete, decode rewinds the buffer
 * and returns null, so the cumulative decoder can retry with more bytes. Socks5IoHandler then
 * checks rep for success.
 */
package com.taobao.remoting.impl.socks;

import com.alibaba.configserver.org.apache.mina.common.ByteBuffer;
import com.taobao.remoting.impl.NetUtil;

import java.io.UnsupportedEncodingException;

public class SocksConnectResponse implements SocksResponsePackage{
    public int version;
    public int rep;
    public int rsv;
    public int atyp;
    public String addr;
    public int port;


    public static SocksConnectResponse decode(ByteBuffer buf) {
        // The mark records where the reply starts, so every later short-data exit can reset to it
        // and leave the whole reply to be read again.
        buf.mark();
        SocksConnectResponse r = new SocksConnectResponse();

        // No reset is needed at this point because nothing has been read yet.
        if(buf.remaining() < 4) {
            return null;
        }

        // Masking with 0xFF maps the signed byte into 0 to 255; for example, byte -1 becomes 255.
        r.version = buf.get() & 0xFF;
        r.rep = buf.get() & 0xFF;
        r.rsv = buf.get() & 0xFF;
        r.atyp = buf.get() & 0xFF;
        // An address type not handled here reads no address, and parsing goes straight to the
        // port.
        if (r.atyp == Socks5IoHandler.IPV4) {
            if(buf.remaining() < 4) {
                buf.reset();
                return null;
            }

            r.addr = NetUtil.intToIpAddress(buf.getInt());
        } else if (r.atyp == Socks5IoHandler.IPV6) {
            if(buf.remaining() < Socks5IoHandler.IPv6_LEN) {
                buf.reset();
                return null;
            }
            byte[] tmp = new byte[Socks5IoHandler.IPv6_LEN];
            buf.get(tmp);
            r.addr = NetUtil.bytesToIpAddress(tmp,0,Socks5IoHandler.IPv6_LEN);
        } else if (r.atyp == Socks5IoHandler.DOMAIN) {
            if(!buf.hasRemaining()) {
                buf.reset();
                return null;
            }
            // For example, a length byte of 11 needs 11 more bytes for the name, and the port
            // check below then needs 2 more.
            int length = buf.get() & 0xFF;
            if(buf.remaining() < length) {
                buf.reset();
                return null;
            }
            byte[] bytes = new byte[length];
            buf.get(bytes);

            try {
                r.addr = new String(bytes,"ISO8859-1");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }

        }

        if(buf.remaining() < 2) {
            buf.reset();
            return null;
        }
        // Read as unsigned so that ports above 32767 stay positive.
        r.port = buf.getUnsignedShort();

        return r;
    }

    @Override
    public String toString() {
        return "SocksConnectResponse [version=" + version + ", rep=" + rep
                + ", rsv=" + rsv + ", atyp=" + atyp + ", addr=" + addr
                + ", port=" + port + "]";
    }
}
