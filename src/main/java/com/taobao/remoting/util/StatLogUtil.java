/*
 * Records remoting transport counters. Each public method maps one event to the fixed app name and
 * a metric, then hands a count and a value to stat. Events include a message sent, received or
 * failed, queue and pending-request changes, timeouts and connection failures. stat writes each
 * event to both StatLog and MonitorLog and picks the StatLog overload by which of the two optional
 * keys is present.
 */
package com.taobao.remoting.util;

import com.taobao.logstat.StatLog;
import com.taobao.monitor.MonitorLog;

import org.apache.commons.lang.StringUtils;

public class StatLogUtil {
    /**
     * size goes in as the value field, so each event adds 1 to the count and its size in bytes to
     * the value.
     */
    public static void messageSent(boolean request, long size) {
        if (request) {
            stat("TBRemoting", "MessageSent", "RequestSent",
                    null, 1, size);
        } else {
            stat("TBRemoting", "MessageSent", "ResponseSent",
                    null, 1, size);
        }
    }
    public static void messageSendFail(long size) {
        stat("TBRemoting", "MessageSendFail", null, null, 1, size);
    }
    public static void messageReceived(boolean request) {
        if (request) {
            stat("TBRemoting", "MessageReceived",
                    "RequestReceived", null, 1, 0);
        } else {
            stat("TBRemoting", "MessageReceived",
                    "ResponseReceived", null, 1, 0);
        }
    }
    /**
     * Reports +1 on increase and -1 otherwise, so summing the counts gives the net change in queue
     * length.
     */
    public static void sessionFlushQueueIncrease(boolean increase) {
        int count = 1;
        if (!increase) {
            count = -1;
        }
        stat("TBRemoting", "SessionFlushQueueIncrease", null, null,
                count, 0);
    }
    public static void responseTimeout(long interval) {
        stat("TBRemoting", "ResponseTimeout", null, null, 1, interval);
    }
    public static void pendingRequestIncrease(boolean increase) {
        int count = 1;
        if (!increase) {
            count = -1;
        }
        stat("TBRemoting", "PendingRequestIncrease", null, null, count, 0);
    }
    public static void sleepOverTime(long size) {
        stat("TBRemoting", "TimeoutRespScannerSleepOverTime", null, null, 1, size);
    }
    public static void writeTimeout() {
        stat("TBRemoting", "SessionFlushQueueWriteTimeout", null, null, 1, 0);
    }
    public static void initialClose() {
        stat("TBRemoting", "InitialClose", null, null, 1, 0);
    }
    public static void connectFail() {
        stat("TBRemoting", "connectFail", null, null, 1, 0);
    }
    @SuppressWarnings("deprecation")
    private static void stat(final String appName, final String metric, final String timeStamp,
                             final String timeStamp2, final long mount, final long response) {
        // appName and metric must be non-blank, or IllegalArgumentException is thrown.
        if (StringUtils.isBlank(appName) || StringUtils.isBlank(metric)) {
            throw new IllegalArgumentException();
        }

        final boolean noTimeStamp = StringUtils.isBlank(timeStamp);
        final boolean noTimeStamp2 = StringUtils.isBlank(timeStamp2);

        // MonitorLog takes the value before the count, so response and mount are passed in swapped
        // order, and absent keys become empty strings. A blank timeStamp with a non-blank
        // timeStamp2 matches no branch and records nothing. Every caller here passes null as
        // timeStamp2, so only the second and third branches run.
        if (!noTimeStamp && !noTimeStamp2) {
            StatLog.addStat(appName, metric, timeStamp, timeStamp2, mount, response);
            MonitorLog.addStatWithAppName(appName, metric, timeStamp, timeStamp2, response, mount);

        } else if (!noTimeStamp && noTimeStamp2) {
            StatLog.addStat(appName, metric, timeStamp, mount, response);
            MonitorLog.addStatWithAppName(appName, metric, timeStamp, "", response, mount);

        } else if (noTimeStamp && noTimeStamp2) {
            StatLog.addStat(appName, metric, mount, response);
            MonitorLog.addStatWithAppName(appName, metric, "", "", response, mount);
        }
    }
}
