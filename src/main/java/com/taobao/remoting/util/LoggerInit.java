/*
 * Exposes one shared commons-logging log under the package-wide remoting category name, for static
 * use anywhere.
 */
package com.taobao.remoting.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LoggerInit {
	public static final Log LOGGER = LogFactory.getLog("com.taobao.remoting");
}
