/*
 * Encodes the SOCKS5 greeting: version 5, one offered method, and that method, 0x00 (no
 * authentication).
 */
package com.taobao.remoting.impl.socks;

import com.alibaba.configserver.org.apache.mina.common.ByteBuffer;

public class SocksInit implements SocksRequestPackage{

    @Override
    public void encode(ByteBuffer buf) {
        buf.put((byte)0x05);
        buf.put((byte)1);//one method
        buf.put((byte)0x00);
    }

}
