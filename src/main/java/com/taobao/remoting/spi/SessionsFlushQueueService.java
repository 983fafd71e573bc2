/*
 * A callback contract for registering and unregistering SessionsFlushQueueListener instances, with
 * no state of its own.
 */
package com.taobao.remoting.spi;

import com.taobao.remoting.SessionsFlushQueueListener;

public interface SessionsFlushQueueService {
    public void addFlushQueueListener(SessionsFlushQueueListener listener);
    public void removeFlushQueueListener(SessionsFlushQueueListener listener);
}
