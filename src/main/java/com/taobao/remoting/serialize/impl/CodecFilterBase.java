/*
 * Plugs the remoting encoder and decoder into MINA as one protocol codec filter.
 */
package com.taobao.remoting.serialize.impl;

import org.apache.mina.filter.codec.ProtocolCodecFilter;

public class CodecFilterBase extends ProtocolCodecFilter {
    public CodecFilterBase() {
        super(new RemotingProtocolEncoder(), new RemotingProtocolDecoder());
    }
}
