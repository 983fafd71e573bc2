/*
 * Static entry point to the library. Loading the class runs impl.OnDeploy.onDeploy by reflection
 * and then creates a DefaultClientManager. Any failure in those steps aborts class initialization.
 */
package com.taobao.remoting;

import com.taobao.remoting.serialize.SerializationUtil;
import com.taobao.remoting.spi.SessionsFlushQueueService;

/**
 * 入口：客户端管理、服务器管理、写队列服务与序列化工具
 */
public class Remoting {

	/** 由impl.OnDeploy设置 */
	private static ServerManager sm;

	/** 由impl.OnDeploy设置 */
	private static SessionsFlushQueueService spi;

	private static final ClientManager cm;

	static {
		try {
			Class.forName("com.taobao.remoting.impl.OnDeploy")
					.getMethod("onDeploy").invoke(null);
			// newInstance needs an accessible no-argument constructor; DefaultClientManager has
			// only the implicit one.
			cm = (ClientManager) Class.forName(
					"com.taobao.remoting.impl.DefaultClientManager")
					.newInstance();
		} catch (Exception e) {
			// Thrown from a static initializer, this surfaces as ExceptionInInitializerError, and
			// later uses of Remoting fail with NoClassDefFoundError.
			throw new RuntimeException("创建实例失败.", e);
		}
	}

	public static ClientManager clientMgr() {
		return cm;
	}

	public static ServerManager serverMgr() {
		return sm;
	}

	public static SessionsFlushQueueService spi() {
		return spi;
	}

	public static SerializationUtil serialUtil() {
		return SerializationUtil.getImpl();
	}
}
