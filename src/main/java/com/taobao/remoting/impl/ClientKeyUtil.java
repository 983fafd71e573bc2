/*
 * Builds and parses the string key that identifies one client. The key is the app name and target
 * URL joined by '#', followed by the local IP and port when a local address is given. In both the
 * name and the URL, '#' is replaced by '£', so the split in parseClientKey stays aligned.
 */
package com.taobao.remoting.impl;

import java.net.InetSocketAddress;

/**
 * 客户端标识键的计算工具类
 * 
 */
public class ClientKeyUtil {

	/** 分割字符 */
	private static final char SPLIT = '#';

	/**
	 * 获取单个客户端的标识<br>
	 * <strong>注意:<br>
	 * </strong> 客户端标识的结构为：<br>
	 * {- appName -> 本地的应用名称 -} <code>#</code> {- targetUrl ->
	 * 本地与目标的连接地址 -} <code>[ # -> localized_ip + port ]</code><br>
	 * 至于 <code>-></code> 右边的内容，值可能为<code>#</code>，因此需要对两边的值进行转义。
	 */
	static String singleClientKey(String appName, String url) {
		return singleClientKey(appName, url, null);
	}

	static String singleClientKey(String appName, String url,
			InetSocketAddress localAddress) {
		// {- appName -> 本地的应用名称 - } # {- targetUrl -> 本地与目标的连接地址 -}
		// [ # -> localized_ip + port]

		if (null == localAddress) {
			return escape(appName) + SPLIT + escape(url);
		} else {
			return escape(appName) + SPLIT + escape(url) + SPLIT
					+ localAddress.getAddress().getHostAddress() + SPLIT
					+ localAddress.getPort();
		}
	}

	static Object[] parseClientKey(String clientKey) {
		String[] tmp = clientKey.split("#");
		Object[] result = new Object[3];
		result[0] = unescape(tmp[0]);
		result[1] = unescape(tmp[1]);

		result[2] = tmp.length > 2 ? new InetSocketAddress(tmp[2], Integer
				.parseInt(tmp[3])) : null;

		return result;
	}

	/*
	 * 根据客户端标识计算目标地址
	 */
	static String targetUrl(String clientKey) {
		return (String) parseClientKey(clientKey)[1];
	}

	private static String escape(String value) {
		return value.replace(SPLIT, '£');
	}

	private static String unescape(String value) {
		return value.replace('£', SPLIT);
	}

}
