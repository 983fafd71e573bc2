/*
 * Installs the server manager and flush-queue service into Remoting's static fields by reflection
 * and switches MINA to heap buffers, once per process.
 */
package com.taobao.remoting.impl;

import com.taobao.remoting.Remoting;
import com.taobao.remoting.util.ReflectionUtil;

import org.apache.mina.common.ByteBuffer;

public class OnDeploy {
	public static synchronized void onDeploy() {
		// count rises only after every step succeeds, so a failed call leaves a later call free to
		// retry.
		if (count > 0)
			return;

		try {
			ReflectionUtil.setStaticField(Remoting.class, "sm",
					new DefaultServerManager());
			ReflectionUtil.setStaticField(Remoting.class, "spi",
					new SessionsFlushQueueServiceImpl());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		// mina HeapBuffer
		ByteBuffer.setUseDirectBuffers(false);

		count++;
	}

	static private int count = 0;
}
