/*
 * Shares one server whose processors are keyed by request class: Point through a pre-processor
 * that records each request's protocol, and String answered with a Reply. The others are Color
 * constants, Broken, a long-named class, and Integer answered with a Broken. Tests call these
 * through clients set up per protocol in the URL or per call through a RequestControl. They check
 * what comes back, including custom serializers registered by class name in SerializationUtil and
 * answers decoded with a response class loader.
 */
package com.taobao.remoting;

import static com.taobao.remoting.Fixtures.POOL;
import static com.taobao.remoting.Fixtures.await;
import static com.taobao.remoting.Fixtures.connect;
import static com.taobao.remoting.Fixtures.processor;
import static com.taobao.remoting.Fixtures.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.taobao.remoting.impl.RequestControlImpl;
import com.taobao.remoting.serialize.CustomSerialization;
import com.taobao.remoting.serialize.DefaultSerialization;
import com.taobao.remoting.serialize.SerializationUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Requests and answers through each protocol, custom serializers, the response class loader and
 * enum constants.
 */
public class SerializationTest {

	public static class Point implements Serializable {
		private static final long serialVersionUID = 1L;
		int x;
		String label;

		Point(int _x, String _label) {
			x = _x;
			label = _label;
		}
	}

	public static class Reply implements Serializable {
		private static final long serialVersionUID = 1L;
		String text;

		Reply(String _text) {
			text = _text;
		}
	}

	/**
	 * An enumeration-library enum; the Color processor answers BLUE only when the request arrives
	 * as the very RED instance.
	 */
	public static class Color extends com.alibaba.common.lang.enumeration.Enum {
		private static final long serialVersionUID = 1L;
		public static final Color RED = new Color("RED");
		public static final Color BLUE = new Color("BLUE");

		Color(String name) {
			super(name);
		}
	}

	/** its class name is longer than 127 characters, past a signed length byte */
	public static class ARequestWhoseClassNameIsLongerThanOneHundredAndTwentySevenCharactersSoItsLengthByteWouldReadAsNegative
			implements Serializable {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Reads of it fail once undecodableRequestsAndAnswersFail registers a broken Counting
	 * serializer under its name.
	 */
	public static class Broken implements Serializable {
		private static final long serialVersionUID = 1L;
	}

	/** counts its calls; a broken one fails every read */
	static class Counting implements CustomSerialization<Object> {
		final AtomicInteger written = new AtomicInteger();
		final AtomicInteger read = new AtomicInteger();
		final boolean broken;

		Counting(boolean _broken) {
			broken = _broken;
		}

		public void serialize(Object o, byte protocol, OutputStream out) throws IOException {
			// Counts, then delegates to the default serializer, so the bytes match what the
			// default would write alone.
			written.incrementAndGet();
			DefaultSerialization.instance.serialize(o, protocol, out);
		}

		public Object deserialize(InputStream in, byte protocol) throws IOException {
			read.incrementAndGet();
			// A broken instance fails after counting, so read still records the attempt.
			if (broken) {
				throw new IOException("broken on purpose");
			}
			return DefaultSerialization.instance.deserialize(in, protocol);
		}
	}

	static Server server;
	/**
	 * Protocol bytes seen by the Point pre-processor, one per Point request, in arrival order.
	 */
	static final List<Byte> protocols = new CopyOnWriteArrayList<Byte>();

	@BeforeClass
	public static void start() throws Exception {
		final RequestProcessor<Point> echo = processor(Point.class, POOL,
				(req, out) -> out.write(new Point(req.x + 1, req.label)));
		// Records each Point request's protocol through beforeHandleRequest, then answers exactly
		// as echo does, x plus one with the same label.
		RequestProcessor.RequestPreProcessor<Point> points = new RequestProcessor.RequestPreProcessor<Point>() {
			public void beforeHandleRequest(long requestId, byte protocol, byte direction) {
				protocols.add(protocol);
			}

			public void handleRequest(Point appRequest, AppResponseOutput respOut) {
				echo.handleRequest(appRequest, respOut);
			}

			public Class<Point> interest() {
				return Point.class;
			}

			public Executor getExecutor() {
				return POOL;
			}

			public void onRejectedExecutionException(Point appRequest, AppResponseOutput respOut) {
			}
		};
		server = Fixtures.startServer(null, points,
				processor(String.class, POOL, (req, out) -> out.write(new Reply(req))),
				processor(Color.class, POOL, (req, out) -> out.write(Color.RED == req ? Color.BLUE : "not the same")),
				processor(Broken.class, POOL, (req, out) -> out.write("unreachable")),
				processor(ARequestWhoseClassNameIsLongerThanOneHundredAndTwentySevenCharactersSoItsLengthByteWouldReadAsNegative.class,
						POOL, (req, out) -> out.write(req)),
				processor(Integer.class, POOL, (req, out) -> out.write(new Broken())));
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	@Test(timeout = 20000)
	public void eachProtocolRoundTripsRequestAndAnswer() throws Exception {
		// Protocols 1 to 4, each taken once from the URL and once from a per-call control.
		for (byte protocol = 1; protocol <= 4; protocol++) {
			protocols.clear();
			Client byUrl = connect("protocol" + protocol, url(server, "_SERIALIZETYPE=" + protocol), null);
			Point p = (Point) byUrl.invokeWithSync(new Point(1, "p" + protocol), null);
			assertEquals(2, p.x);
			assertEquals("p" + protocol, p.label);

			// The second client's URL names another protocol (protocol % 4 + 1, so 4 gives 1), so
			// the control's protocol must override it for the count below to match.
			Client other = connect("control" + protocol, url(server, "_SERIALIZETYPE=" + (protocol % 4 + 1)), null);
			assertEquals(6, ((Point) other.invokeWithSync(new Point(5, "c"), new RequestControlImpl(protocol))).x);
			// Both Point requests arrived with the loop's protocol, one set by URL and one by
			// control.
			assertEquals(Arrays.asList(protocol, protocol), protocols);
		}

		Client longName = connect("long name", url(server, ""), null);
		// A class name over 127 characters must round trip to the same class.
		assertEquals(ARequestWhoseClassNameIsLongerThanOneHundredAndTwentySevenCharactersSoItsLengthByteWouldReadAsNegative.class,
				longName.invokeWithSync(new ARequestWhoseClassNameIsLongerThanOneHundredAndTwentySevenCharactersSoItsLengthByteWouldReadAsNegative(), null).getClass());

		Client unknown = connect("unknown", url(server, ""), null);
		try {
			// Protocol 9 is unknown; the call must fail with a RemotingException at once, and a
			// TimeoutException counts as failure.
			unknown.invokeWithSync(new Point(1, "u"), new RequestControlImpl((byte) 9));
			fail();
		} catch (TimeoutException e) {
			fail("refused at once, not timed out");
		} catch (RemotingException e) {
		}
	}

	@Test(timeout = 20000)
	public void customSerializerServesItsClassUntilRemoved() throws Exception {
		Client client = connect("custom", url(server, ""), null);
		Counting custom = new Counting(false);
		// Registered by class name, so only Point requests and answers go through custom.
		SerializationUtil.addCustom(Point.class.getName(), custom);
		try {
			assertEquals(4, ((Point) client.invokeWithSync(new Point(3, "c"), null)).x);
			// request and answer, each written on one side and read on the other
			assertEquals(2, custom.written.get());
			assertEquals(2, custom.read.get());
		} finally {
			// Removed in finally so the other tests see default serialization for Point.
			SerializationUtil.removeCustom(Point.class.getName());
		}
		// After removal custom is no longer used, so its write count stays at 2.
		assertEquals(5, ((Point) client.invokeWithSync(new Point(4, "c"), null)).x);
		assertEquals(2, custom.written.get());
	}

	@Test(timeout = 20000)
	public void answerIsDecodedWithTheRequestsClassLoader() throws Exception {
		// URLClassLoader over the test classes' location with a null parent, so it defines its own
		// Reply class apart from the test's.
		final ClassLoader isolated = new URLClassLoader(new URL[] { new File(Reply.class.getProtectionDomain()
				.getCodeSource().getLocation().toURI()).toURI().toURL() }, null);
		// Forces protocol 2, sets no timeout, and asks for answers decoded through isolated.
		RequestControl control = new RequestControl() {
			public boolean isProtocolControl() {
				return true;
			}

			public byte getProtocol() {
				return 2;
			}

			public boolean isTimeoutControl() {
				return false;
			}

			public long getTimeout() {
				return 0;
			}

			public ClassLoader getRspClassLoader() {
				return isolated;
			}
		};
		Client client = connect("loader", url(server, ""), null);
		Object answer = client.invokeWithSync("hi", control);
		// Same class name, other loader: the answer's Reply was defined by isolated.
		assertSame(isolated, answer.getClass().getClassLoader());
		assertEquals(Reply.class.getName(), answer.getClass().getName());
		// Without the control the answer is the test's own Reply class.
		assertSame(Reply.class, client.invokeWithSync("hi", null).getClass());
	}

	@Test(timeout = 20000)
	public void enumConstantsComeBackAsTheSameConstant() throws Exception {
		// Protocol 1 from the URL; getting the very BLUE instance back shows the constant survived
		// both ways as itself.
		Client client = connect("enum", url(server, "_SERIALIZETYPE=1"), null);
		assertSame(Color.BLUE, client.invokeWithSync(Color.RED, null));
	}

	@Test(timeout = 20000)
	public void undecodableRequestsAndAnswersFail() throws Exception {
		Client client = connect("broken", url(server, ""), null);
		// Every read of Broken now throws, on both the server and the client.
		SerializationUtil.addCustom(Broken.class.getName(), new Counting(true));
		try {
			try {
				// The server cannot read the Broken request; the client's RemotingException
				// message carries the IOException text.
				client.invokeWithSync(new Broken(), null);
				fail();
			} catch (RemotingException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("broken on purpose"));
			}

			final List<Integer> codes = new CopyOnWriteArrayList<Integer>();
			// Integer 1 is answered with a Broken that the client cannot read; the callback gets
			// errorType 5.
			client.invokeWithCallback(1, new ResponseCallback() {
				public Executor getExecutor() {
					return POOL;
				}

				public void handleResponse(Object appResponse) {
				}

				public void onRemotingException(int errorType, String errorMsg) {
					codes.add(errorType);
				}
			}, null);
			await("answer error", 5000, () -> !codes.isEmpty());
			assertEquals(Arrays.asList(5), codes);
		} finally {
			// Removed in finally so later reads of Broken are not broken.
			SerializationUtil.removeCustom(Broken.class.getName());
		}
	}
}
