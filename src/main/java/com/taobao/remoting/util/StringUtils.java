package com.taobao.remoting.util;

/**
 * isBlank等方法由commons-lang提供
 */
public class StringUtils extends org.apache.commons.lang.StringUtils {
}
