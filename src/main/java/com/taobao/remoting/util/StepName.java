/*
 * Holds six string constants used as step labels. "RemotingClient" groups the RC_ step, and
 * "RemotingServer" groups the three RS_ steps.
 */
package com.taobao.remoting.util;

public class StepName {
    

    public static final String REMOTING_PROCESS = "RemotingClient";
    public static final String REQUEST_SERIALIZE_FLUSH = "RC_RequestSerial&Flush";

    
    public static final String REMOTING_SERVER = "RemotingServer";
    public static final String SERVER_BEFORE_BIZTP = "RS_BeforeBizThreadPool";
    public static final String SERVER_BIZ_THREAD_SCHEDULE = "RS_BizThreadSchedule";
    public static final String SERVER_RESP_SERIAL_FLUSH = "RS_ResponseSerial&Flush";
   
}
