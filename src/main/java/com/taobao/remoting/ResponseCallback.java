/*
 * Callback forms for asynchronous replies. There is one for a single request, which gets an error
 * code and message on failure, and an extended form that also receives the cause. Aggregate forms
 * get all the replies at once for group sends and multi-connection sends. Each form supplies the
 * Executor it runs on.
 */
package com.taobao.remoting;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * 异步调用的响应回调
 */
public interface ResponseCallback {

	Executor getExecutor();

	void handleResponse(Object appResponse);

	/**
	 * @param errorType 结果码, 见 {@link TRConstants#getResultCodeMsg(int)}
	 */
	void onRemotingException(int errorType, String errorMsg);

	/**
	 * 出错时还需要错误原因的回调
	 */
	interface ResponseCallbackExtends extends ResponseCallback {
		void onRemotingException(int errorType, String errorMsg, Object cause);
	}

	/**
	 * 每组一个连接的调用的总回调
	 */
	interface GroupRandomResponseCallback {
		Executor getExecutor();

		void handleResponses(Map<String, ResponseOfRequest> responses,
				Object... callbackArgs);
	}

	/**
	 * 多个连接的调用的总回调
	 */
	interface MultiResponseCallback {
		Executor getExecutor();

		void onMultiResponse(List<ResponseOfRequest> responses);
	}
}
