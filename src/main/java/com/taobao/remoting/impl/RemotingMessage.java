/*
 * A serializable message that exposes its id and its serialization protocol byte.
 */
package com.taobao.remoting.impl;

import java.io.Serializable;

public interface RemotingMessage extends Serializable {
	public long getMessageId();

	public byte getSerializeProtocol();
}
