package com.taobao.remoting.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;

import org.junit.Test;

/**
 * A client key keeps app name, URL and local address apart even when they hold '#'.
 */
public class ClientKeyUtilTest {

	@Test
	public void keysParseBackToTheirParts() {
		InetSocketAddress local = new InetSocketAddress("127.0.0.1", 4000);
		// Both the app name and the URL hold '#', yet parsing must still give back all three parts
		// unchanged.
		String key = ClientKeyUtil.singleClientKey("app#1", "127.0.0.1:80?_X=#", local);
		assertArrayEquals(new Object[] { "app#1", "127.0.0.1:80?_X=#", local }, ClientKeyUtil.parseClientKey(key));
		assertEquals("127.0.0.1:80", ClientKeyUtil.targetUrl(ClientKeyUtil.singleClientKey("app", "127.0.0.1:80")));
	}
}
