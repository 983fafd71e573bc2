/*
 * Marker type that Socks5IoHandler uses to tell handshake messages apart from tunnelled payload.
 */
package com.taobao.remoting.impl.socks;

public interface SocksPackage {

}
