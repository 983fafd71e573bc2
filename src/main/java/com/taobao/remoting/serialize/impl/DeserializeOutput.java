/*
 * Mutable holder for one decoding outcome: a flag telling request from response, the decoded
 * request or response, and any IOException. Fields are package-visible and also reachable through
 * accessors.
 */
package com.taobao.remoting.serialize.impl;

import com.taobao.remoting.impl.ConnectionRequest;
import com.taobao.remoting.impl.ConnectionResponse;

import java.io.IOException;

class DeserializeOutput {
    boolean isRequest = false;
    ConnectionRequest request;
    ConnectionResponse response;
    IOException exception;

    public boolean isRequest() {
        return isRequest;
    }

    /**
     * This overload sets only the request-or-response flag; the one taking a ConnectionRequest
     * stores the object and leaves the flag alone.
     */
    public void setRequest(boolean isRequest) {
        this.isRequest = isRequest;
    }

    public ConnectionRequest getRequest() {
        return request;
    }

    public void setRequest(ConnectionRequest request) {
        this.request = request;
    }

    public ConnectionResponse getResponse() {
        return response;
    }

    public void setResponse(ConnectionResponse response) {
        this.response = response;
    }

    public IOException getException() {
        return exception;
    }

    public void setException(IOException exception) {
        this.exception = exception;
    }
}
