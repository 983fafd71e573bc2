/*
 * A write future that is finished from the moment it is built and reports the message as not
 * written.
 */
package com.taobao.remoting;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.DefaultWriteFuture;

/**
 * 连接的写缓存已满时，代替写出的结果：已完成，未写出
 */
public class OverFlowWriteFuture extends DefaultWriteFuture {

	public OverFlowWriteFuture(IoSession session) {
		super(session);
		// setWritten(false) marks the future done with a not-written result and never touches the
		// session.
		setWritten(false);
	}
}
