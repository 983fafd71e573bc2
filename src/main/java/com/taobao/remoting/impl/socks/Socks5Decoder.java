/*
 * Decodes the two SOCKS5 handshake replies from the proxy's bytes. It picks which reply to expect
 * from the state holder that Socks5IoHandler advances. Once the state reaches CONNECTED it stops
 * decoding, so tunnelled traffic is not held in the cumulative buffer.
 */
package com.taobao.remoting.impl.socks;

import com.alibaba.configserver.org.apache.mina.common.ByteBuffer;
import com.alibaba.configserver.org.apache.mina.common.IoSession;
import com.alibaba.configserver.org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import com.alibaba.configserver.org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class Socks5Decoder extends CumulativeProtocolDecoder {
    Socks5IoHandler.StateHodler state;
    public Socks5Decoder(Socks5IoHandler.StateHodler state){
        this.state = state;
    }

    @Override
    public void decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception {
        // Returning without calling super leaves the buffer untouched, because after the handshake
        // the data belongs to the tunnelled stream.
        if(state.state == Socks5IoHandler.StateHodler.CONNECTED){
            return;
        }
        super.decode(session, in, out);
    }

    @Override
    protected boolean doDecode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out)
            throws Exception {
        if(state.state == Socks5IoHandler.StateHodler.INIT){
            SocksInitOk initOk =  SocksInitOk.decode(in);
            if(initOk == null){
                // Returning false while the reply is incomplete makes CumulativeProtocolDecoder
                // keep the bytes and call again when more arrive.
                return false;
            }
            out.write(initOk);
        }else if(state.state == Socks5IoHandler.StateHodler.AUTHED){
            SocksConnectResponse r =  SocksConnectResponse.decode(in);
            if(r == null){
                return false;
            }else{
                out.write(r);
                // Bytes that arrive right behind the connect reply already belong to the tunnelled
                // stream. Copying them into their own buffer hands them downstream, since this
                // decoder does not run again after CONNECTED.
                if(in.hasRemaining()){
                    Socks5IoHandler.log.debug("after socks5 handshake,remain data {}",in.remaining());
                    ByteBuffer remain = ByteBuffer.allocate(in.remaining());
                    remain.put(in);
                    remain.flip();
                    out.write(remain);
                }
            }
        }
        return true;
    }

}
