/*
 * Wraps StatLog.addStat so remoting code can report sends, send failures, receipts, timeouts and
 * queue changes under the "TBRemoting" key with one static call each; the methods keep no state.
 */
package com.taobao.remoting.impl;

import com.taobao.logstat.StatLog;

class StatLogUtil {

	/**
	 * Requests and responses get separate sub-keys under MessageSent, each adding a count of 1
	 * with overhead as the value.
	 */
	static void messageSent(boolean isRequest, long overhead) {
		if (isRequest) {
			StatLog.addStat("TBRemoting", "MessageSent", "RequestSent", 1, overhead);
		} else {
			StatLog.addStat("TBRemoting", "MessageSent", "ResponseSent", 1, overhead);
		}
	}
	
	static void messageSendFail(long overhead) {
		StatLog.addStat("TBRemoting", "MessageSendFail", 1, overhead);
	}
	
	static void messageReceived(boolean isRequest) {
		if (isRequest) {
			StatLog.addStat("TBRemoting", "MessageReceived", "RequestReceived", 1, 0);
		} else {
			StatLog.addStat("TBRemoting", "MessageReceived", "ResponseReceived", 1, 0);
		}
	}
	
	/**
	 * True adds 1 and false adds -1, so matched calls net to zero.
	 */
	static void sessionFlushQueueIncrease(boolean increase) {
		StatLog.addStat("TBRemoting", "SessionFlushQueueIncrease", (increase ? 1 : -1), 0);
	}
	
	static void responseTimeout(long timeoutMs) {
		StatLog.addStat("TBRemoting", "ResponseTimeout", 1, timeoutMs);
	}
	
	static void pendingRequestIncrease(boolean increase) {
		StatLog.addStat("TBRemoting", "PendingRequestIncrease", (increase ? 1 : -1), 0);
	}

	static void sleepOverTime(long actualTime) {
		StatLog.addStat("TBRemoting", "TimeoutRespScannerSleepOverTime", 1, actualTime);
	}
}
