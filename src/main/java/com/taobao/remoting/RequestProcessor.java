/*
 * Handler for application requests of one class, given by interest(). It runs on the executor it
 * supplies and answers through AppResponseOutput. Sub-interfaces let a processor pick an executor
 * for each request or run a hook before handling.
 */
package com.taobao.remoting;

import java.util.concurrent.Executor;

/**
 * 业务请求处理器，按请求类(interest)选择
 */
public interface RequestProcessor<T> {

	void handleRequest(T appRequest, AppResponseOutput respOut);

	Class<T> interest();

	Executor getExecutor();

	/** 执行器拒绝该请求时调用 */
	void onRejectedExecutionException(T appRequest, AppResponseOutput respOut);

	/**
	 * 业务方通过它写出响应
	 */
	interface AppResponseOutput {
		long requestId();

		void write(Object appResponse);

		String remoteHost();

		Connection getConnection();
	}

	/**
	 * 按请求选择执行器的处理器
	 */
	interface MultiExecutorRequestProcessor<T> extends RequestProcessor<T> {
		Executor getExecutor(Object appRequest);
	}

	/**
	 * 在处理请求前需要做某些动作的处理器
	 */
	interface RequestPreProcessor<T> extends RequestProcessor<T> {
		void beforeHandleRequest(long requestId, byte protocol, byte direction);
	}
}
