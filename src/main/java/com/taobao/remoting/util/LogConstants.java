/*
 * A shared logging constant: a prefix that makes important log lines easy to spot.
 */
package com.taobao.remoting.util;

public class LogConstants {

    /**
     * 在日志输出中输出该前缀，可以便于发现重要信息
     */
    public static final String PREFIX_IMPORTANT = "########## ";
}
