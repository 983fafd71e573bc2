/*
 * Runs the minimal round trip: a server on a free local port with one String processor, a client
 * from the client manager, and one sync call. The call "world" is answered "hello world", then the
 * client is destroyed and the server stopped.
 */
package com.taobao.remoting;

import static org.junit.Assert.assertEquals;

import com.taobao.remoting.util.PortScan;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.junit.Test;

/**
 * The README example: a server with one processor, a client on 127.0.0.1, a sync call.
 */
public class ExampleTest {

	static class Hello implements RequestProcessor<String> {
		/**
		 * One thread per processor instance, so its requests run one after another.
		 */
		final Executor executor = Executors.newSingleThreadExecutor();

		public void handleRequest(String request, AppResponseOutput out) {
			out.write("hello " + request);
		}

		public Class<String> interest() {
			return String.class;
		}

		public Executor getExecutor() {
			return executor;
		}

		/**
		 * Empty, so a rejected request gets no answer.
		 */
		public void onRejectedExecutionException(String request, AppResponseOutput out) {
		}
	}

	@Test(timeout = 20000)
	public void syncCallReturnsTheProcessorsAnswer() throws Exception {
		int port = PortScan.select();
		List<RequestProcessor<?>> processors = Collections.<RequestProcessor<?>> singletonList(new Hello());
		Server server = Remoting.serverMgr().getServer("127.0.0.1", port, null, processors);
		server.start();
		try {
			// App name "app" and a bare host:port url with no parameters.
			Client client = Remoting.clientMgr().getAsync("app", "127.0.0.1:" + port, null, null, null).get(-1);
			assertEquals("hello world", client.invokeWithSync("world", null));
			client.destroy("test done");
		} finally {
			// The server stops even when the call or assertion fails.
			server.stop();
		}
	}
}
