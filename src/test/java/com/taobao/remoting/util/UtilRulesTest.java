/*
 * Checks how ConnectionUrl reads the settings after '?', and how a keyed SharedResourcesInit
 * makes, caches and rebuilds resources.
 */
package com.taobao.remoting.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * Rules of the URL settings and of the once-per-key shared resources.
 */
public class UtilRulesTest {

	@Test
	public void urlSettingsHaveDefaultsAndCaseFreeKeys() {
		// Setting keys match regardless of case: "_timeout" gives the read timeout 500. Settings
		// left out take defaults: connect timeout 1000, max read idle 30, and serialize protocol
		// 1.
		String url = "127.0.0.1:9600?_timeout=500&_SERIALIZETYPE=2";
		assertEquals(500, ConnectionUrl.getReadTimeout(url));
		assertEquals(2, ConnectionUrl.getSerializeProtocol(url));
		assertEquals(1000, ConnectionUrl.getConnectTimeout(url));
		assertEquals(30, ConnectionUrl.getMaxReadIdle(url));
		assertEquals(1, ConnectionUrl.getSerializeProtocol("127.0.0.1:9601"));
		assertEquals(9600, ConnectionUrl.socketAddr(url).getPort());
		// the same settings in another order are the same URL
		assertEquals(ConnectionUrl.get(url), ConnectionUrl.get("127.0.0.1:9600?_SERIALIZETYPE=2&_TIMEOUT=500"));
		// An existing setting is replaced in place, while a URL with no '?' gets one added.
		assertEquals("h:1?_TIMEOUT=500&_X=1", ConnectionUrl.replaceProperty("h:1?_TIMEOUT=3000&_X=1", "_TIMEOUT", "500"));
		assertEquals("h:1?_X=1", ConnectionUrl.replaceProperty("h:1", "_X", "1"));
		try {
			// A URL without a host is rejected.
			ConnectionUrl.get(":9600");
			fail();
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void sharedResourceIsMadeOncePerKeyAndRebuiltOnceWhenInvalid() throws Exception {
		final AtomicInteger made = new AtomicInteger();
		SharedResourcesInit<String> repo = new SharedResourcesInit<String>() {
			protected boolean isSingletonResource() {
				return false;
			}

			protected String keyedInitResource(String key, Object attachment) throws Exception {
				if ("fail".equals(key)) {
					throw new IllegalStateException("cannot make it");
				}
				return key + made.incrementAndGet();
			}

			protected void validate(String resource) throws ResourceInvalidException {
				if (resource.startsWith("bad")) {
					throw new ResourceInvalidException(resource);
				}
			}
		};
		// The same key gives the same instance, and it is made only once.
		assertSame(repo.getResource("a", null), repo.getResource("a", null));
		assertEquals(1, made.get());
		try {
			// "bad" is made and fails validation, then is made once more and fails again. That
			// takes made from 1 to 3 before the ResourceInvalidException comes out.
			repo.getResource("bad", null);
			fail();
		} catch (ResourceInvalidException e) {
			assertEquals(3, made.get());
		}
		try {
			// An exception thrown while making the resource reaches the caller wrapped in
			// ExecutionException.
			repo.getResource("fail", null);
			fail();
		} catch (ExecutionException e) {
			assertEquals("cannot make it", e.getCause().getMessage());
		}
		try {
			// The keyless getResource is not supported by a keyed repository.
			repo.getResource();
			fail();
		} catch (UnsupportedOperationException e) {
		}
	}
}
