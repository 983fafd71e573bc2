/*
 * Marker for the handshake replies that are decoded from the proxy's bytes.
 */
package com.taobao.remoting.impl.socks;

public interface SocksResponsePackage extends SocksPackage{

}
