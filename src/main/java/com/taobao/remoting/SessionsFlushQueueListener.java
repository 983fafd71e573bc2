package com.taobao.remoting;

/**
 * 定时得到所有连接中未发送数据的字节数
 */
public interface SessionsFlushQueueListener {

	/**
	 * @param total 所有连接的总和
	 * @param max 最多的连接的字节数
	 * @param most 最多的连接，没有连接时为null
	 */
	void allSessionScheduledWriteByteIs(long total, long max, Connection most);
}
