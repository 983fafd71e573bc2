/*
 * IOException that also carries whichever of a request or response had been decoded before the
 * failure, so the decoder can still reply or report. Each constructor sets exactly one of the two
 * and leaves the other null.
 */
package com.taobao.remoting.serialize.impl;

import com.taobao.remoting.impl.ConnectionRequest;
import com.taobao.remoting.impl.ConnectionResponse;

import java.io.IOException;

public class DeserializeException extends IOException {
    private static final long serialVersionUID = 1L;

    private final ConnectionRequest request;

    private final ConnectionResponse response;

    DeserializeException(IOException ioe, ConnectionRequest _request) {
        super(ioe);
        response = null;
        request = _request;
    }

    DeserializeException(IOException ioe, ConnectionResponse _response) {
        super(ioe);
        request = null;
        response = _response;
    }

    public ConnectionRequest getRequest() {
        return request;
    }

    public ConnectionResponse getResponse() {
        return response;
    }

}
