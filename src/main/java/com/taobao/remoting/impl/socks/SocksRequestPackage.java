/*
 * A handshake message the client sends, which writes its own bytes into a buffer.
 */
package com.taobao.remoting.impl.socks;

import com.alibaba.configserver.org.apache.mina.common.ByteBuffer;

public interface SocksRequestPackage extends SocksPackage{

    public void encode(ByteBuffer buf);

}
