/*
 * Each test starts its own server and watches connections through Track listeners. The tests cover
 * reconnect after a server comes back on the same port, and the url and idle timeout a new client
 * sends in its heartbeat. They also cover which side closes an idle connection, and heartbeats
 * keeping one open.
 */
package com.taobao.remoting;

import static com.taobao.remoting.Fixtures.await;
import static com.taobao.remoting.Fixtures.connect;
import static com.taobao.remoting.Fixtures.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taobao.remoting.impl.DefaultConnection;
import com.taobao.remoting.impl.HeartBeatProcessor;
import com.taobao.remoting.impl.RequestControlImpl;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.mina.common.IdleStatus;
import org.junit.Test;

/**
 * Reconnect after a server restart, the heartbeat a new connection sends, and idle close.
 */
public class ConnectionUpkeepTest {

	/** records the connections a server or client opens and closes */
	static class Track implements IOEventListener.ConnectionLifecycleListener {
		/**
		 * Thread-safe lists, since the listener callbacks fill them while the test reads them.
		 */
		final List<Connection> opened = new CopyOnWriteArrayList<Connection>();
		final List<Connection> closed = new CopyOnWriteArrayList<Connection>();

		public void connectionOpened(Connection conn) {
			opened.add(conn);
		}

		public void connectionClosed(Connection conn) {
			closed.add(conn);
		}
	}

	@Test(timeout = 30000)
	public void autoReconnectAfterServerRestart() throws Exception {
		Track first = new Track();
		Server server = Fixtures.startServer(Collections.<IOEventListener> singletonList(first));
		// The two URLs differ only in the reconnect flag, so only the auto client should come
		// back.
		String auto = url(server, "_AUTORECONNECT=true&_AUTORECONNECT_SLEEPTIME=200");
		String manual = url(server, "_AUTORECONNECT=false");
		Client a = connect("auto", auto, null);
		Client m = connect("manual", manual, null);
		// Both clients are connected before the server stops.
		await("server sees both", 5000, () -> first.opened.size() == 2);
		server.stop();
		await("clients see the close", 5000, () -> !a.isConnected() && !m.isConnected());

		Track second = new Track();
		// A new server on the same port with a fresh Track, so only connections made after the
		// restart count.
		Server again = Remoting.serverMgr().getServer("127.0.0.1", server.getPort(),
				Collections.<IOEventListener> singletonList(second), null);
		// stop() returns before the old listening socket is really closed: retry the bind a while
		for (int i = 0; !again.isStarted(); i++) {
			try {
				again.start();
			} catch (RemotingException e) {
				// Gives up after 50 failed binds 100 ms apart, about 5 s.
				assertTrue("port stays taken", i < 50);
				Thread.sleep(100);
			}
		}
		try {
			await("reconnected", 5000, () -> !second.opened.isEmpty());
			// The manager hands back the auto client, connected again.
			Client back = Remoting.clientMgr().getAsync("auto", auto, null, null, null).get(5000);
			assertTrue(back.isConnected());
			// A second later there is still exactly one connection: the auto client reconnected
			// once and the manual one did not reconnect at all.
			Thread.sleep(1000);
			assertEquals(1, second.opened.size());
		} finally {
			again.stop();
		}
	}

	@Test(timeout = 20000)
	public void newConnectionSendsItsUrlInAHeartbeat() throws Exception {
		Track track = new Track();
		Server server = Fixtures.startServer(Collections.<IOEventListener> singletonList(track));
		try {
			// _IDLETIMEOUT=7 is the value the server should take over from this client.
			String url = url(server, "_IDLETIMEOUT=7");
			connect("heartbeat", url, null);
			// The server records the client's url from its heartbeat; clientTargetUrl reads it off
			// the server-side connection.
			await("heartbeat", 5000, () -> !track.opened.isEmpty()
					&& url.equals(HeartBeatProcessor.clientTargetUrl(track.opened.get(0))));
			DefaultConnection serverSide = (DefaultConnection) track.opened.get(0);
			// The server applies the client's idle timeout of 7 as the read-idle time of its
			// session.
			assertEquals(7, serverSide.getIoSession().getIdleTime(IdleStatus.READER_IDLE));
		} finally {
			server.stop();
		}
	}

	/** sends one-way messages with sender every 200 ms until closed is not empty, 6 s at most */
	static void pushUntilClosed(Client sender, List<Connection> closed) throws InterruptedException {
		long end = System.currentTimeMillis() + 6000;
		while (closed.isEmpty() && System.currentTimeMillis() < end) {
			// RequestControlImpl((byte) 1) sends each message with protocol 1.
			sender.oneway("keep the other side reading", new RequestControlImpl((byte) 1));
			Thread.sleep(200);
		}
		// Fails if the six seconds ran out with no close recorded.
		assertTrue("not closed", !closed.isEmpty());
	}

	@Test(timeout = 30000)
	public void idleConnectionsCloseOnTheIdleSideUnlessHeartbeatsKeepThemOpen() throws Exception {
		RequestProcessor<String> ignore = Fixtures.processor(String.class, Fixtures.POOL, (req, out) -> {
		});
		Track serverTrack = new Track();
		Server server = Fixtures.startServer(Collections.<IOEventListener> singletonList(serverTrack), ignore);
		// Short idle settings, so the read-idle side closes within the 6 s pushUntilClosed allows.
		String idle = "_IDLETIMEOUT=1&_MAXREADIDLETIME=2";
		try {
			// the client only writes, so only the client is read-idle
			Track client = new Track();
			// The client's own Track records the close on the client side.
			Client writer = connect("idle-client", url(server, idle), Collections.<IOEventListener> singletonList(client));
			pushUntilClosed(writer, client.closed);
			// initClose TRUE on the client's connection marks the client as the side that closed
			// it.
			assertEquals(Boolean.TRUE, client.closed.get(0).getAttribute("initClose"));

			// the server only writes, so only the server is read-idle
			serverTrack.closed.clear();
			// The client registers ignore too, so the server's one-way pushes are taken and the
			// client stays silent.
			connect("idle-server", url(server, idle), null, ignore);
			// The second opened connection is this client's; its heartbeat url having arrived
			// shows the connection is fully set up.
			await("heartbeat", 5000, () -> serverTrack.opened.size() == 2
					&& null != HeartBeatProcessor.clientTargetUrl(serverTrack.opened.get(1)));
			// Pushes from the server side through the connection's own client until the server
			// closes it.
			pushUntilClosed(serverTrack.opened.get(1).getClient(), serverTrack.closed);
			assertEquals(Boolean.TRUE, serverTrack.closed.get(0).getAttribute("initClose"));

			// _HEARBEAT=true: with heartbeats flowing, this connection must outlive 3.5 s under
			// the same idle settings that closed the others.
			Client beating = connect("beating", url(server, idle + "&_HEARBEAT=true"), null);
			Thread.sleep(3500);
			assertTrue(beating.isConnected());
		} finally {
			server.stop();
		}
	}
}
