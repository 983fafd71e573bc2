/*
 * Creates each shared resource once per key and hands the same result to every caller. Subclasses
 * pick a mode through isSingletonResource, override initResource for the single resource or
 * keyedInitResource for keyed ones, and supply validate. The first thread to place a
 * SimpleFutureTask in initRightSelect runs the initializer itself. Concurrent callers for that key
 * block in the task's get and receive its result or exception. A failed, null or invalid result
 * removes the task so a later attempt starts over.
 */
package com.taobao.remoting.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

/**
 * 通过针对key只进行一次init操作的机制，确保每个key的共享资源只被创建一次
 * 
 */
public abstract class SharedResourcesInit<V> {
    /**
     * Attempts per call: an invalid resource is rebuilt once, and a second invalid result is
     * thrown to the caller.
     */
    private static final int    RETRY_TIMES         = 2;
    private static final String SINGLE_RSC_KEY      = "single_resource";

    public V getResource() throws ExecutionException, ResourceInvalidException, InterruptedException {
        if (!isSingletonResource()){
            throw new UnsupportedOperationException();
        }
        // All singleton calls share this fixed key.
        return innerGetResource(SINGLE_RSC_KEY, null);
    }

    public V getResource(String key, Object attachment) throws ExecutionException, ResourceInvalidException, InterruptedException {
        if (isSingletonResource()){
            throw new UnsupportedOperationException();
        }
        return innerGetResource(key, attachment);
    }

    private V innerGetResource(String key, Object attachment) throws ExecutionException, ResourceInvalidException,
                                                             InterruptedException {
        V resource = null;
        // If attempt 0 returns an invalid resource, the task is removed and resource reset to
        // null, so attempt 1 installs a new task. If that one is invalid too, i + 1 equals 2 and
        // the exception is thrown.
        for (int i = 0; i < RETRY_TIMES && resource == null; i++) {               
            // 只有成功放入任务的线程执行初始化，其余线程等待其结果
            SimpleFutureTask initTask = initRightSelect.get(key);
            if (initTask == null) {
                // putIfAbsent returns null only to the thread whose task was stored; that thread
                // runs the initializer in its own thread and holds no lock while doing so.
                initTask = initRightSelect.putIfAbsent(key, new SimpleFutureTask(key, attachment));
                if (initTask == null) {
                    initTask = initRightSelect.get(key);
                    initTask.run();
                }
            }

            try {
                resource = initTask.get();
                if (null == resource) {
                    throw new ResourceInvalidException("创建的共享资源[" + key + "]为NULL.");
                }
                // Validation runs on every call, including for an already cached resource, so one
                // that has turned invalid is dropped and rebuilt.
                validate(resource);
            } catch (ExecutionException ep) {
                // remove(key, initTask) deletes only this task and leaves any newer task for the
                // key in place; an initializer exception is not retried.
                initRightSelect.remove(key, initTask);
                throw ep;
            } catch (ResourceInvalidException e) {
                initRightSelect.remove(key, initTask);
                if (i + 1 >= RETRY_TIMES) {
                    throw e;
                } else {
                    resource = null;
                }
            }
        }
        return resource;
    }
    
    /**
     * Returns null in singleton mode; otherwise returns a copy of the keys, including those still
     * being initialized.
     */
    public List<String> keys(){
    	if (isSingletonResource()) {
    		return null;
    	}
   	    List<String> keys = new ArrayList<String>();
	    keys.addAll(initRightSelect.keySet());
	    return keys;
    }
   
    public Map<String, V> resourcesSnapshot() throws Exception  {
    	Map<String, V> snapshot = new HashMap<String, V>();
    	for(Map.Entry<String, SimpleFutureTask> entry: initRightSelect.entrySet()){ 	   	
    		String key = entry.getKey();
    		// Blocks until each task finishes and lets an initializer's ExecutionException abort
    		// the whole snapshot; resources failing validate are left out.
    		V resource = entry.getValue().get();
    		try{
    			validate(resource);
    			snapshot.put(key, resource);
    		}catch(ResourceInvalidException ex){
    			//无效资源
    		}
    	}
    	return snapshot;
    }

    // 获取共享资源
    protected abstract boolean isSingletonResource();
    /**
     * These default bodies only guard the mode; a subclass overrides whichever one matches
     * isSingletonResource.
     */
    protected V initResource() throws Exception{
        if (!isSingletonResource()){
            throw new UnsupportedOperationException();
        }
        return null;
    }
    protected V keyedInitResource(String key, Object attachment) throws Exception {
        if (isSingletonResource()){
            throw new UnsupportedOperationException();
        }
        return null;
    }

    // 校验获取的资源是否可用
    protected abstract void validate(V resource) throws ResourceInvalidException;

    private class SimpleFutureTask {
        private final String    key;
        private final Object    attachment;
        /**
         * Set inside the synchronized block after result or exception is written, so a reader in
         * get that sees it true under the same monitor also sees those fields.
         */
        private volatile boolean isDone            = false;

        private V               result;
        private ExecutionException exception;

        SimpleFutureTask(String _key, Object _attachment) {
            key = _key;
            attachment = _attachment;
        }

        public synchronized V get() throws InterruptedException, ExecutionException {
            while (!isDone)
                wait();
            if (null != exception) {
                throw exception;
            }
            return result;
        }

        /**
         * Runs the initializer outside the monitor while waiters stay blocked in get, and keeps
         * any exception as one ExecutionException rethrown to every waiter.
         */
        public void run() {
            try {
                if (isSingletonResource()) {
                    result = initResource();
                } else {
                    result = keyedInitResource(key, attachment);
                }
            } catch (Exception e) {
                exception = new ExecutionException(e);
            }
            synchronized (this) {
                isDone = true;
                notifyAll();
            }
        }
    }

    private ConcurrentHashMap<String, SimpleFutureTask> initRightSelect = new ConcurrentHashMap<String, SimpleFutureTask>();
}
