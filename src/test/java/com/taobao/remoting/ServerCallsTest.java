/*
 * Tests the server calling its own clients by group. Before any test, a server is started whose
 * Join processor stores the requested group as the "group" attribute of the caller's connection.
 * Three clients then connect: c1 and c2 join g1, and c3 joins g2. Each client records every String
 * request it gets in received as "name:request" and answers "name answers request". The received
 * list is shared and never cleared, so each test sends its own request text and uses receivedWith
 * to see only its own deliveries.
 */
package com.taobao.remoting;

import static com.taobao.remoting.Fixtures.POOL;
import static com.taobao.remoting.Fixtures.await;
import static com.taobao.remoting.Fixtures.connect;
import static com.taobao.remoting.Fixtures.processor;
import static com.taobao.remoting.Fixtures.url;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.taobao.remoting.impl.DefaultServer;
import com.taobao.remoting.locale.LogResources;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Server-to-client calls: clients c1 and c2 join group g1, c3 joins g2.
 */
public class ServerCallsTest {

	/**
	 * Request a client sends once after connecting, naming the group it joins.
	 */
	public static class Join implements Serializable {
		private static final long serialVersionUID = 1L;
		String group;

		Join(String _group) {
			group = _group;
		}
	}

	/**
	 * Shared by every test; set in start and stopped in stop.
	 */
	static Server server;
	/** what each client's processor got, as "client:request" */
	static final List<String> received = new CopyOnWriteArrayList<String>();

	/**
	 * The Join goes out with invokeWithSync, so the client has its server answer before the next
	 * client connects.
	 */
	static void client(String name, String group) throws Exception {
		Client client = connect(name, url(server, ""), null, processor(String.class, POOL, (req, out) -> {
			received.add(name + ":" + req);
			out.write(name + " answers " + req);
		}));
		client.invokeWithSync(new Join(group), null);
	}

	@BeforeClass
	public static void start() throws Exception {
		server = Fixtures.startServer(null, processor(Join.class, POOL, (req, out) -> {
			// The tests below expect group sends to reach the connections that joined here.
			out.getConnection().setAttribute("group", req.group);
			out.write("joined");
		}));
		client("c1", "g1");
		client("c2", "g1");
		client("c3", "g2");
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	/**
	 * Sorted names of the clients that got this request. For example, with received ["c2:all",
	 * "c1:all", "c3:one"] and request "all", it returns ["c1", "c2"]. The name is cut at the first
	 * ':', and no client name holds one.
	 */
	static List<String> receivedWith(String request) {
		List<String> result = new ArrayList<String>();
		for (String r : received) {
			if (r.endsWith(":" + request)) {
				result.add(r.substring(0, r.indexOf(':')));
			}
		}
		Collections.sort(result);
		return result;
	}

	@Test(timeout = 20000)
	public void sendToGroupsAsksOneConnectionOfEachGroup() throws Exception {
		// g3 has no client, so the result shows how an empty group is answered.
		final List<Object[]> calls = new CopyOnWriteArrayList<Object[]>();
		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put("g1", "r1");
		datas.put("g2", "r2");
		datas.put("g3", "r3");
		server.sendToGroups(datas, new ResponseCallback.GroupRandomResponseCallback() {
			public Executor getExecutor() {
				return POOL;
			}

			public void handleResponses(Map<String, ResponseOfRequest> responses, Object... args) {
				// Keeps a copy of the map together with the trailing arguments "arg1" and 2.
				calls.add(new Object[] { new HashMap<String, ResponseOfRequest>(responses), args });
			}
		}, 5000, "arg1", 2);
		await("group responses", 5000, () -> !calls.isEmpty());
		// The short wait lets a second callback show up, if there is one, before the count is
		// checked.
		Thread.sleep(200);
		assertEquals(1, calls.size());

		Map<?, ?> responses = (Map<?, ?>) calls.get(0)[0];
		assertEquals(3, responses.size());
		// Only one of c1 and c2 got r1, so each group is asked through just one connection.
		assertEquals(1, receivedWith("r1").size());
		String g1Client = receivedWith("r1").get(0);
		assertEquals(g1Client + " answers r1", ((ResponseOfRequest) responses.get("g1")).getAppResponse());
		assertEquals("c3 answers r2", ((ResponseOfRequest) responses.get("g2")).getAppResponse());
		ResponseOfRequest empty = (ResponseOfRequest) responses.get("g3");
		// The empty group gets an entry of its own, with error code 3 and the empty-group message.
		assertEquals(3, empty.getErrorCode());
		assertEquals(LogResources.getLog(LogResources.SERVER_EMPTY_GROUP, "g3"), empty.getErrorMsg());
		assertArrayEquals(new Object[] { "arg1", 2 }, (Object[]) calls.get(0)[1]);
	}

	@Test(timeout = 20000)
	public void sendToGroupOnewayReachesOneClient() throws Exception {
		server.sendToGroupOneway("g1", "one");
		await("oneway", 5000, () -> !receivedWith("one").isEmpty());
		Thread.sleep(200);
		// Of the two g1 clients, only one gets a oneway group send.
		assertEquals(1, receivedWith("one").size());
		try {
			// Unlike the callback form, a oneway send to an unknown group throws at once.
			server.sendToGroupOneway("nogroup", "none");
			fail();
		} catch (RemotingException e) {
			assertEquals(LogResources.getLog(LogResources.SERVER_EMPTY_GROUP, "nogroup"), e.getMessage());
		}
	}

	@Test(timeout = 20000)
	public void sendToGroupAllReachesEveryConnection() throws Exception {
		server.sendToGroupAllOneway("g1", "all", (byte) 1);
		await("all oneway", 5000, () -> receivedWith("all").size() == 2);
		assertEquals(Arrays.asList("c1", "c2"), receivedWith("all"));

		final List<List<ResponseOfRequest>> calls = new CopyOnWriteArrayList<List<ResponseOfRequest>>();
		final ResponseCallback.MultiResponseCallback collect = new ResponseCallback.MultiResponseCallback() {
			public Executor getExecutor() {
				return POOL;
			}

			public void onMultiResponse(List<ResponseOfRequest> responses) {
				calls.add(responses);
			}
		};
		server.sendToGroupAllCallback("g1", "each", collect, (byte) 2, 5000);
		await("multi response", 5000, () -> !calls.isEmpty());
		Thread.sleep(200);
		assertEquals(1, calls.size());
		List<Object> answers = new ArrayList<Object>();
		for (ResponseOfRequest r : calls.get(0)) {
			answers.add(r.getAppResponse());
		}
		// Sorted by text because the two answers may come back in either order.
		Collections.sort(answers, (a, b) -> a.toString().compareTo(b.toString()));
		assertEquals(Arrays.asList("c1 answers each", "c2 answers each"), answers);

		// For a group with no connections, the callback is still called, once, with an empty list.
		server.sendToGroupAllCallback("nogroup", "none", collect, (byte) 2, 5000);
		await("empty group answered", 5000, () -> calls.size() == 2);
		assertEquals(Collections.emptyList(), calls.get(1));
	}

	@Test(timeout = 20000)
	public void strategyPicksTheConnectionAndInvokeWithFutureAsksIt() throws Exception {
		final DefaultServer impl = (DefaultServer) server;
		// This strategy ignores the group and always returns c3's connection, so a send to g1
		// lands on c3.
		server.setGroupConnectionStrategy(group -> impl.groupConnectionSnapshot("g2").iterator().next());
		try {
			server.sendToGroupOneway("g1", "picked");
			await("picked", 5000, () -> !receivedWith("picked").isEmpty());
			assertEquals(Arrays.asList("c3"), receivedWith("picked"));

			Connection c3 = impl.groupConnectionSnapshot("g2").iterator().next();
			assertEquals("c3 answers direct", server.invokeWithFuture("direct", c3, 5000, (byte) 1).get());
		} finally {
			// Installs a strategy that picks the group's first connection, or null when the group
			// is empty, so the other tests, which share this server, route by group again.
			server.setGroupConnectionStrategy(group -> {
				List<Connection> conns = new ArrayList<Connection>(impl.groupConnectionSnapshot(group));
				return conns.isEmpty() ? null : conns.get(0);
			});
		}
		try {
			// A null strategy is rejected.
			server.setGroupConnectionStrategy(null);
			fail();
		} catch (IllegalArgumentException e) {
		}
	}
}
