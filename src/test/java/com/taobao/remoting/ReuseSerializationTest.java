/*
 * Turns on serialization reuse, then shows for protocols 1 and 2 that a SerialDataReusable request
 * sent twice carries the bytes of its first send. Changing its field after the first call still
 * gets "first" back.
 */
package com.taobao.remoting;

import static com.taobao.remoting.Fixtures.POOL;
import static com.taobao.remoting.Fixtures.connect;
import static com.taobao.remoting.Fixtures.processor;
import static com.taobao.remoting.Fixtures.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taobao.remoting.serialize.SerialDataReusable;

import org.junit.Test;

/**
 * Serialization reuse is set once per JVM; surefire runs each test class in its own.
 */
public class ReuseSerializationTest {

	public static class Frozen implements SerialDataReusable {
		private static final long serialVersionUID = 1L;
		String value;
	}

	@Test(timeout = 20000)
	public void reusableObjectsAreSerializedOnce() throws Exception {
		// The switch must succeed, which the class comment ties to this being the JVM's first
		// setting.
		assertTrue(Remoting.serialUtil().setReuseSerialization(true));
		// The processor answers with the field it received, exposing which bytes arrived.
		Server server = Fixtures.startServer(null, processor(Frozen.class, POOL, (req, out) -> out.write(req.value)));
		try {
			for (int protocol = 1; protocol <= 2; protocol++) {
				// A new client per protocol, named by it, with the protocol chosen in the URL.
				Client client = connect("reuse" + protocol, url(server, "_SERIALIZETYPE=" + protocol), null);
				Frozen frozen = new Frozen();
				frozen.value = "first";
				assertEquals("first", client.invokeWithSync(frozen, null));
				// the bytes of the first call are sent again
				frozen.value = "second";
				assertEquals("first", client.invokeWithSync(frozen, null));
			}
		} finally {
			server.stop();
		}
	}
}
