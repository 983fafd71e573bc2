package com.taobao.remoting.serialize.impl;

import org.apache.mina.filter.codec.ProtocolCodecFilter;

class CodecFilterBase extends ProtocolCodecFilter {
    CodecFilterBase() {
        super(new RemotingProtocolEncoder(), new RemotingProtocolDecoder());
    }
}
