/*
 * All tests share one server started once, whose processors are keyed by request class: String
 * echoes, Integer adds one, Slow waits on a latch, Silent never answers, CloseMe closes its
 * connection, and OnIoThread sits on an inline executor. Each test connects its own client under
 * its own app name and checks one way of calling. The tests use sync, future, callback and one-way
 * calls, timeouts, server-side errors, connect failure and cancel, closing and reconnect, and
 * pooled clients. serverConns records every server-side connection so a test can find the server
 * end of its client by port.
 */
package com.taobao.remoting;

import static com.taobao.remoting.Fixtures.POOL;
import static com.taobao.remoting.Fixtures.await;
import static com.taobao.remoting.Fixtures.connect;
import static com.taobao.remoting.Fixtures.processor;
import static com.taobao.remoting.Fixtures.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.taobao.remoting.impl.DefaultClient;
import com.taobao.remoting.impl.DefaultConnection;
import com.taobao.remoting.impl.RequestControlImpl;
import com.taobao.remoting.locale.LogResources;
import com.taobao.remoting.util.PortScan;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Client calls against one server: sync, future, callback, one-way, timeouts, errors, closing
 * and pooled clients.
 */
public class ClientCallsTest {

	/**
	 * Started once for the whole class; each test connects its own client to it.
	 */
	static Server server;
	/**
	 * Holds the Slow processor until futureIsNotDoneUntilTheAnswerComes counts it down; once
	 * opened it stays open for the rest of the run.
	 */
	static final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Every connection the server opens, in order; serverSide matches a client to its entry by
	 * port. It only grows, since the listener's connectionClosed does nothing.
	 */
	static final List<Connection> serverConns = new CopyOnWriteArrayList<Connection>();
	/**
	 * String requests starting with "oneway" that the server processed, so the one-way test can
	 * see the processor ran.
	 */
	static final List<String> oneways = new CopyOnWriteArrayList<String>();

	/** request classes the server has processors for */
	public static class Slow implements java.io.Serializable {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Its processor writes nothing, so calls with it can only end in a timeout.
	 */
	public static class Silent implements java.io.Serializable {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Its processor closes the server side of the connection instead of answering.
	 */
	public static class CloseMe implements java.io.Serializable {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Routed to the processor whose executor runs inline; the tests expect the server to refuse it
	 * with IO_THREAD_CANNOT_DO_REQUEST.
	 */
	public static class OnIoThread implements java.io.Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * Fixed text, so the expected error message, which embeds the request, is the same
		 * whichever instance builds it.
		 */
		public String toString() {
			return "on-io-thread";
		}
	}

	/**
	 * No processor is registered for this class, so each request gets REQUEST_PROCESSOR_NOT_FOUND.
	 */
	public static class Nobody implements java.io.Serializable {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * The tracking listener is passed in before the server starts, so no connection is missed.
	 */
	@BeforeClass
	public static void start() throws Exception {
		IOEventListener track = new IOEventListener.ConnectionLifecycleListener() {
			public void connectionOpened(Connection conn) {
				serverConns.add(conn);
			}

			public void connectionClosed(Connection conn) {
			}
		};
		// Runs each task on the calling thread; the OnIoThread processor is given this executor.
		Executor inline = new Executor() {
			public void execute(Runnable command) {
				command.run();
			}
		};
		server = Fixtures.startServer(Collections.singletonList(track),
				processor(String.class, POOL, (req, out) -> {
					if (req.startsWith("oneway")) {
						oneways.add(req);
					}
					// Every String gets an answer, one-way ones included; the one-way test checks
					// that none of it is written back.
					out.write("echo " + req);
				}),
				processor(Integer.class, POOL, (req, out) -> out.write(req + 1)),
				processor(Slow.class, POOL, (req, out) -> {
					try {
						// Bounded wait: if the latch is never opened, the handler still answers
						// after 10 s instead of holding a pool thread.
						release.await(10, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
					}
					out.write("slow done");
				}),
				processor(Silent.class, POOL, (req, out) -> {
				}),
				processor(CloseMe.class, POOL, (req, out) -> out.getConnection().close("test closes")),
				processor(OnIoThread.class, inline, (req, out) -> out.write("must not run")));
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	/**
	 * One client, several call forms: String goes to the echo processor and Integer to the
	 * increment one (41 gives 42, 7 gives 8).
	 */
	@Test(timeout = 20000)
	public void syncCallsPickTheProcessorByRequestClass() throws Exception {
		Client client = connect("sync", url(server, ""), null);
		assertEquals("echo a", client.invokeWithSync("a", null));
		assertEquals(42, client.invokeWithSync(41, null));
		assertEquals("echo b", client.invoke("b"));
		// The Long argument is a per-call timeout.
		assertEquals(8, client.invoke(7, 1000L));
		// RequestControlImpl built from a byte forces that protocol, here 2, for this call only.
		assertEquals("echo c", client.invokeWithSync("c", new RequestControlImpl((byte) 2)));
	}

	@Test(timeout = 20000)
	public void futureIsNotDoneUntilTheAnswerComes() throws Exception {
		// _TIMEOUT=10000 leaves room for the Slow call to be held past the short get below.
		Client client = connect("future", url(server, "_TIMEOUT=10000"), null);
		ResponseFuture future = client.invokeWithFuture(new Slow(), null);
		// While the latch is shut, get(100) returns the ASYN_NOT_DONE marker rather than throwing.
		assertSame(ResponseFuture.ASYN_NOT_DONE, future.get(100));
		assertFalse(future.isDone());
		// Opening the latch lets the processor answer; get() then blocks until the answer arrives.
		release.countDown();
		assertEquals("slow done", future.get());
		assertTrue(future.isDone());
	}

	@Test(timeout = 20000)
	public void callbacksRunOnTheirExecutorAndGetServerErrors() throws Exception {
		Client client = connect("callback", url(server, ""), null);
		final AtomicReference<String> thread = new AtomicReference<String>();
		final AtomicReference<Object> answer = new AtomicReference<Object>();
		// Starts a new thread named "callback-thread" per task, so the recorded thread name proves
		// the callback ran through getExecutor.
		final Executor named = command -> new Thread(command, "callback-thread").start();
		client.invokeWithCallback("x", new ResponseCallback() {
			public Executor getExecutor() {
				return named;
			}

			public void handleResponse(Object appResponse) {
				thread.set(Thread.currentThread().getName());
				answer.set(appResponse);
			}

			public void onRemotingException(int errorType, String errorMsg) {
			}
		}, null);
		await("callback", 5000, () -> null != answer.get());
		assertEquals("echo x", answer.get());
		assertEquals("callback-thread", thread.get());

		final List<Object> error = new CopyOnWriteArrayList<Object>();
		client.invokeWithCallback(new Nobody(), new ResponseCallback() {
			public Executor getExecutor() {
				return named;
			}

			public void handleResponse(Object appResponse) {
			}

			public void onRemotingException(int errorType, String errorMsg) {
				error.addAll(Arrays.asList(errorType, errorMsg));
			}
		}, null);
		await("error callback", 5000, () -> !error.isEmpty());
		// errorType 1, with the processor-not-found text built from the request's class name.
		assertEquals(Arrays.asList(1, LogResources.getLog(LogResources.REQUEST_PROCESSOR_NOT_FOUND, Nobody.class.getName())),
				error);

		final List<Object> extended = new CopyOnWriteArrayList<Object>();
		// The extended callback form: its three-argument onRemotingException is expected, not the
		// two-argument one.
		client.invokeWithCallback(new Nobody(), new ResponseCallback.ResponseCallbackExtends() {
			public Executor getExecutor() {
				return named;
			}

			public void handleResponse(Object appResponse) {
			}

			public void onRemotingException(int errorType, String errorMsg) {
				fail("the extended form must be called");
			}

			public void onRemotingException(int errorType, String errorMsg, Object cause) {
				extended.addAll(Arrays.asList(errorType, errorMsg));
			}
		}, null);
		await("extended error callback", 5000, () -> !extended.isEmpty());
		// Only the error code is checked here, again 1.
		assertEquals(1, extended.get(0));
	}

	/** the server side of a client's connection */
	static DefaultConnection serverSide(Client client) {
		// The client's local port is the server connection's remote port, so matching
		// getRemotePort against it finds the server end; an AssertionError is thrown if none
		// matches.
		int port = ((InetSocketAddress) ((DefaultClient) client).getConnection().getIoSession().getLocalAddress())
				.getPort();
		for (Connection conn : serverConns) {
			if (conn.getRemotePort() == port) {
				return (DefaultConnection) conn;
			}
		}
		throw new AssertionError("no server connection for port " + port);
	}

	@Test(timeout = 20000)
	public void onewayRunsTheProcessorAndSendsNoAnswer() throws Exception {
		Client client = connect("oneway", url(server, ""), null);
		client.oneway("oneway 1");
		await("oneway processed", 5000, () -> oneways.contains("oneway 1"));
		// Gives an answer, had one been sent, time to be written before the count is read.
		Thread.sleep(200);
		// Zero messages written on the server's session means no answer went back for the one-way
		// request.
		assertEquals(0, serverSide(client).getIoSession().getWrittenMessages());
	}

	@Test(timeout = 20000)
	public void noAnswerInTimeGivesTimeoutException() throws Exception {
		// A 300 ms timeout from the URL; Silent never answers, so the sync call throws
		// TimeoutException with the RESP_TIMEOUT text.
		Client client = connect("timeout", url(server, "_TIMEOUT=300"), null);
		long begin = System.currentTimeMillis();
		try {
			client.invokeWithSync(new Silent(), null);
			fail();
		} catch (TimeoutException e) {
			assertEquals(LogResources.getLog(LogResources.RESP_TIMEOUT), e.getMessage());
		}
		Client slowUrl = connect("timeout2", url(server, "_TIMEOUT=30000"), null);
		try {
			// A per-call RequestControlImpl(300L) overrides the 30 s URL timeout.
			slowUrl.invokeWithSync(new Silent(), new RequestControlImpl(300L));
			fail();
		} catch (TimeoutException e) {
		}
		// Both timeouts together must take well under 5 s, which only holds if the 300 ms per-call
		// value won over the 30 s URL one.
		assertTrue(System.currentTimeMillis() - begin < 5000);

		final List<Integer> codes = new CopyOnWriteArrayList<Integer>();
		// The callback form with a 200 ms timeout reports the timeout as errorType 2 instead of
		// throwing.
		slowUrl.invoke(new Silent(), new ResponseCallback() {
			public Executor getExecutor() {
				return POOL;
			}

			public void handleResponse(Object appResponse) {
			}

			public void onRemotingException(int errorType, String errorMsg) {
				codes.add(errorType);
			}
		}, 200L);
		await("timeout callback", 5000, () -> !codes.isEmpty());
		assertEquals(Collections.singletonList(2), codes);
	}

	@Test(timeout = 20000)
	public void serverRefusesUnknownRequestsAndRequestsOnItsIoThread() throws Exception {
		Client client = connect("errors", url(server, ""), null);
		try {
			// A class with no processor makes the sync call throw at once with
			// REQUEST_PROCESSOR_NOT_FOUND.
			client.invokeWithSync(new Nobody(), null);
			fail();
		} catch (RemotingException e) {
			assertEquals(LogResources.getLog(LogResources.REQUEST_PROCESSOR_NOT_FOUND, Nobody.class.getName()), e.getMessage());
		}
		OnIoThread request = new OnIoThread();
		// The refusal arrives through the future: get() throws with a message naming the request
		// id and the request's toString.
		ResponseFuture future = client.invokeWithFuture(request, null);
		try {
			future.get();
			fail();
		} catch (RemotingException e) {
			assertEquals(LogResources.getLog(LogResources.IO_THREAD_CANNOT_DO_REQUEST, future.requestId(), request), e.getMessage());
		}
	}

	@Test(timeout = 20000)
	public void connectingWhereNothingListensFails() throws Exception {
		// A port from PortScan that the test expects nobody to listen on.
		String url = "127.0.0.1:" + PortScan.select();
		try {
			Remoting.clientMgr().getAsync("nobody", url, null, null, null).get(-1);
			fail();
		} catch (RemotingException e) {
			// The failure surfaces from get as a RemotingException with CONNECT_FAIL naming the
			// url.
			assertEquals(LogResources.getLog(LogResources.CONNECT_FAIL, url), e.getMessage());
		}
	}

	@Test(timeout = 20000)
	public void cancellingAPendingConnect() throws Exception {
		// a listener that never accepts: once its backlog is full, new connects hang
		ServerSocket full = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// Up to 10 sockets fill the listener's backlog of 1; the first connect that times out
		// after 300 ms shows the queue is full and ends the loop.
		List<Socket> fillers = new ArrayList<Socket>();
		try {
			for (int i = 0; i < 10; i++) {
				Socket s = new Socket();
				fillers.add(s);
				try {
					s.connect(full.getLocalSocketAddress(), 300);
				} catch (java.net.SocketTimeoutException e) {
					break;
				}
			}
			// _CONNECTTIMEOUT=5000 keeps this connect pending long enough to cancel it while it is
			// still in progress.
			ClientManager.ClientFuture future = Remoting.clientMgr().getAsync("cancel",
					"127.0.0.1:" + full.getLocalPort() + "?_CONNECTTIMEOUT=5000", null, null, null);
			assertFalse(future.isDone());
			// cancel returns true because the connect had not finished yet.
			assertTrue(future.cancel());
			assertTrue(future.isCancelled());
			try {
				// A cancelled connect makes get throw ConnectCancelledException.
				future.get(-1);
				fail();
			} catch (ConnectCancelledException e) {
			}
		} finally {
			// Sockets and the listener are closed even when an assertion fails, so the port is
			// freed.
			for (Socket s : fillers) {
				s.close();
			}
			full.close();
		}
	}

	@Test(timeout = 20000)
	public void closingFailsPendingCallsAndDestroyEndsTheClient() throws Exception {
		final List<String> events = new CopyOnWriteArrayList<String>();
		IOEventListener listener = new IOEventListener.ConnectionLifecycleListener() {
			public void connectionOpened(Connection conn) {
				events.add("opened");
			}

			public void connectionClosed(Connection conn) {
				events.add("closed");
			}
		};
		// Auto-reconnect every 100 ms, and a 10 s call timeout, so the CloseMe call can fail only
		// through the closed connection, not by time.
		String url = url(server, "_AUTORECONNECT=true&_AUTORECONNECT_SLEEPTIME=100&_TIMEOUT=10000");
		Client client = connect("closing", url, Collections.singletonList(listener));
		await("opened", 5000, () -> events.contains("opened"));
		try {
			// The server closes the connection instead of answering, so the pending call fails
			// with RESP_LOST_BY_CLOSED.
			client.invokeWithSync(new CloseMe(), null);
			fail();
		} catch (RemotingException e) {
			assertEquals(LogResources.getLog(LogResources.RESP_LOST_BY_CLOSED), e.getMessage());
		}
		await("closed", 5000, () -> events.contains("closed"));

		// the server closed it, so it comes back; destroy closes it for good
		final Client[] again = new Client[1];
		// Retries until the manager hands back a client for the same app and url that is connected
		// again, swallowing failures while the reconnect is still under way.
		await("reconnected", 5000, () -> {
			try {
				again[0] = Remoting.clientMgr().getAsync("closing", url, null, null, null).get(0);
				return null != again[0] && again[0].isConnected();
			} catch (Exception e) {
				return false;
			}
		});
		// Reconnection yields a new Client object, not the closed one.
		assertNotSame(client, again[0]);
		// Server connections seen so far; after destroy the count must stay the same, meaning no
		// further reconnect.
		int opened = serverConns.size();
		again[0].destroy("test destroys");
		await("destroyed", 5000, () -> !again[0].isConnected());
		// Waits several times the 100 ms reconnect sleep, so any reconnect that did start would
		// show up in serverConns.
		Thread.sleep(500);
		assertEquals(opened, serverConns.size());
	}

	@Test(timeout = 20000)
	public void pooledClientsAreConnectedOnes() throws Exception {
		// _CONNECTIONNUM=2 lets the pool hold two clients for this app and url.
		String url = url(server, "_CONNECTIONNUM=2");
		Client a = Remoting.clientMgr().getPooledClient("pool", url, null);
		Client b = Remoting.clientMgr().getPooledClient("pool", url, null);
		// Two borrows without returning give two distinct clients.
		assertNotSame(a, b);
		assertEquals("echo p", b.invokeWithSync("p", null));
		a.destroy("test breaks a pooled client");
		await("destroyed", 5000, () -> !a.isConnected());
		// Both go back to the pool, the destroyed one included.
		Remoting.clientMgr().returnPooledClient("pool", url, b);
		Remoting.clientMgr().returnPooledClient("pool", url, a);
		// Two more borrows: neither may be the destroyed a, and each must be connected.
		for (int i = 0; i < 2; i++) {
			Client lent = Remoting.clientMgr().getPooledClient("pool", url, null);
			assertNotSame(a, lent);
			assertTrue(lent.isConnected());
		}
	}
}
