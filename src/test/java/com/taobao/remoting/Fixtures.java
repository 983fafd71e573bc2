package com.taobao.remoting;

import static org.junit.Assert.assertTrue;

import com.taobao.remoting.util.PortScan;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: processors from lambdas, a started server on 127.0.0.1, a connected client and
 * a bounded wait.
 */
public class Fixtures {

	/**
	 * Cached pool, so a blocked processor, such as one waiting on a latch, does not hold up
	 * others.
	 */
	public static final ExecutorService POOL = Executors.newCachedThreadPool();

	public static <T> RequestProcessor<T> processor(final Class<T> type, final Executor executor,
			final BiConsumer<T, RequestProcessor.AppResponseOutput> handler) {
		return new RequestProcessor<T>() {
			public void handleRequest(T appRequest, AppResponseOutput respOut) {
				handler.accept(appRequest, respOut);
			}

			public Class<T> interest() {
				return type;
			}

			public Executor getExecutor() {
				return executor;
			}

			// Rejected requests are dropped without an answer.
			public void onRejectedExecutionException(T appRequest, AppResponseOutput respOut) {
			}
		};
	}

	public static Server startServer(List<IOEventListener> listeners, RequestProcessor<?>... processors)
			throws RemotingException {
		Server server = Remoting.serverMgr().getServer("127.0.0.1", PortScan.select(), listeners,
				Arrays.asList(processors));
		server.start();
		return server;
	}

	public static String url(Server server, String params) {
		return "127.0.0.1:" + server.getPort() + (params.isEmpty() ? "" : "?" + params);
	}

	public static Client connect(String app, String url, List<IOEventListener> listeners,
			RequestProcessor<?>... processors) throws Exception {
		// get(5000) bounds the wait for the connect, and the assertion after it rejects a client
		// that came back unconnected.
		Client client = Remoting.clientMgr().getAsync(app, url, null, listeners, Arrays.asList(processors))
				.get(5000);
		assertTrue(client.isConnected());
		return client;
	}

	public static void await(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms and fails with the given label once timeoutMs passes while the
		// condition is still false; a condition already true returns without sleeping.
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
