/*
 * Keeps a registry of request processors keyed by the request class each one returns from
 * interest(), so the class of an incoming request finds its processor. Registering a second
 * processor for the same class replaces the first. getProcessors gives a read-only view of the
 * current map, and updateProcessors swaps in a whole new one.
 */
package com.taobao.remoting.util;

import com.taobao.remoting.RequestProcessor;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 按请求类(interest)保存请求处理器
 */
public class ProcessorUtil {

	/**
	 * Volatile because updateProcessors replaces the map reference, and threads calling
	 * findProcessor must see the new map.
	 */
	private volatile Map<Class<?>, RequestProcessor<?>> processors = new ConcurrentHashMap<Class<?>, RequestProcessor<?>>();

	public void registerProcessor(RequestProcessor<?> processor) {
		processors.put(processor.interest(), processor);
	}

	public <T> RequestProcessor<T> removeProcessor(Class<T> appRequestClazz) {
		return UnsafeCast.cast(processors.remove(appRequestClazz));
	}

	public Map<Class<?>, RequestProcessor<?>> getProcessors() {
		return Collections.unmodifiableMap(processors);
	}

	public void updateProcessors(Map<Class<?>, RequestProcessor<?>> newProcessors) {
		// Copies newProcessors, so later changes to the caller's map do not reach the registry.
		processors = new ConcurrentHashMap<Class<?>, RequestProcessor<?>>(newProcessors);
	}

	public RequestProcessor<?> findProcessor(Class<?> appRequestClazz) {
		// Returns null when no processor is registered for the class.
		return processors.get(appRequestClazz);
	}
}
