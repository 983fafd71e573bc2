/*
 * Parses the proxy's two-byte method-selection reply. It returns null, consuming nothing, until
 * both bytes have arrived, so the cumulative decoder waits for more.
 */
package com.taobao.remoting.impl.socks;

import com.alibaba.configserver.org.apache.mina.common.ByteBuffer;

public class SocksInitOk implements SocksResponsePackage{
    public int version;
    public int method;

    public static SocksInitOk decode(ByteBuffer buf){
        if(buf.remaining()<2){
            return null;
        }
        SocksInitOk r = new SocksInitOk();
        r.version = buf.get() & 0xFF;
        r.method = buf.get() & 0xFF;
        return r;
    }

    @Override
    public String toString() {
        return "SocksInitOk [version=" + version + ", method=" + method + "]";
    }
}
