/*
 * Performs an unchecked generic cast, so a wrong type fails only where the caller uses the result.
 */
package com.taobao.remoting.util;

public class UnsafeCast {
    @SuppressWarnings("unchecked")
    public static <T> T cast(Object obj) {
        return (T) obj;
    }

}
