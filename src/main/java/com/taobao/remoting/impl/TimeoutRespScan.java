/*
 * Runs a single daemon thread, started when the class is initialised, that every 30 ms walks all
 * alive connections and fails pending requests whose response deadline has passed. For each
 * submitted request it reads the wait start and the timeout from the request's queue array. Once
 * the current time reaches start plus timeout, it pushes a response with result code 2 through
 * putResponse and records the delay. Sleeps much longer than the interval are logged as warnings.
 */
package com.taobao.remoting.impl;

import com.taobao.remoting.util.LoggerInit;

import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * 请求超时扫描线程，它负责将阻塞超时的请求全部通知失败.
 * <p>
 * 该类为单例线程.
 */
class TimeoutRespScan implements Runnable {

    /** LOGGER */
    private static final Log LOGGER = LoggerInit.LOGGER;

    /** 扫描间隔(ms) */
    private static final long scanInterval = 30;

    /** 单例的扫描线程 */
    private static final Thread timeoutRespScanner;

    /** 单例的扫描线程任务 */
    private static final TimeoutRespScan scanTask = new TimeoutRespScan();

    /**
     * 调用此方法即触发类加载，从而启动扫描线程.
     */
    static void startupWorker() {
    }

    /**
     * 工作标志,如果为false,则扫描线程停止运行.
     */
    private volatile boolean isContinue = true;

    static {
        // Calling the empty startupWorker forces this static block to run, which creates and
        // starts the only scanner thread. Because it is a daemon thread, it does not keep the JVM
        // alive.
        timeoutRespScanner = new Thread(scanTask);
        timeoutRespScanner.setName("taobao.remoting.core.TimeoutRespScanner");
        timeoutRespScanner.setDaemon(true);
        timeoutRespScanner.start();
    }

    /**
     * @see Runnable#run()
     */
    public void run() {
        while (this.isContinue) {
            try {
                scan();

                // 休眠一个扫描间隔
                long begin = System.currentTimeMillis();
                Thread.sleep(scanInterval);
                long duration = System.currentTimeMillis() - begin;

                // 统计log
                if (duration > 5 * scanInterval) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("**********");
                    sb.append("超时响应扫描线程实际睡眠消耗[").append(duration).append(
                            "]ms.");
                    LOGGER.warn(sb.toString());
                    StatLogUtil.sleepOverTime(duration);
                }
            } catch (Exception e) {
                // Any exception is printed and the loop continues, so one failed scan does not
                // stop the thread.
                e.printStackTrace();
            }
        }
    }

    /**
     * <pre>
     * #扫描每一条存活的链接
     *   #扫描链接中每一条pending request
     *     #如果request还没有提交,则直接跳过;否则判断超时与否
     *       #如果已经超时，则向阻塞线程报错
     * </pre>
     */
    private void scan() {
        // 扫描每一条存活的链接
        for (DefaultConnection conn : LCL_AliveSessionsListener
                .aliveSessions()) {
            // 扫描链接中每一条pending request
            for (Map.Entry<Long, Object[]> entry : conn.pendingRequests.entrySet()) {
                // 如果requestId还没有提交request,则直接跳过
                if (null == entry.getValue()) {
                    continue;
                }
                // 如果requestId已经提交,则判断超时与否
                long requestId = entry.getKey();
                Object[] queue = entry.getValue();
                long waitBegin = DefaultConnection.getWaitBegin(queue);
                long respTimeout = DefaultConnection.getRespTimeout(queue);

                // 如果等待时间超长, 则将等待超时的请求向阻塞线程报错.
                long current = System.currentTimeMillis();
                // Example: waitBegin 1000 and respTimeout 3000 give a deadline of 4000, so the
                // request is failed at any current time of 4000 or later. Code 2 is the value that
                // Callback2FutureAdapter turns into a TimeoutException.
                if (current >= (waitBegin + respTimeout)) {
                    ConnectionResponse resp = new ConnectionResponse();
                    resp.setRequestId(requestId);
                    resp.setResult(2);
                    resp.setErrorMsg("响应超时.");
                    conn.putResponse(resp);
                    StatLogUtil.responseTimeout(current - waitBegin);
                }
            }
        }
    }
}
