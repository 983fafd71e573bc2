/*
 * JMX management interface to switch remoting profiling on or off and query its state.
 */
package com.taobao.remoting.util;

public interface RemotingProfilerMBean {
    final String REMOTING_PROFILER = "tbremoting:name=profiler";

    void enableProfiler();

	void disableProfiler();

	boolean isEnableProfiler();     
}
