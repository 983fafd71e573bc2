/*
 * Backs SerializationUtil with three pieces of state: a synchronized map of custom serializers
 * keyed by class name, one Hessian serializer factory extended with an enum factory, and a reuse
 * flag that can be set only once. Lookups for unregistered names return null, which callers such
 * as ConnRequestSerialization.getSerial turn into the default serializer.
 */
package com.taobao.remoting.serialize.impl;

import com.caucho.hessian.io.SerializerFactory;
import com.taobao.remoting.serialize.CustomSerialization;
import com.taobao.remoting.serialize.DefaultSerialization;
import com.taobao.remoting.serialize.SerializationUtil;
import com.taobao.remoting.serialize.impl.hessian.AliEnumSerializerFactory;
import com.taobao.remoting.util.LoggerInit;
import com.taobao.remoting.util.UnsafeCast;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * @see SerializationUtil
 */
public class SerializationUtilImpl extends SerializationUtil {

    public void addCustom0(String className, CustomSerialization<?> custom) {
        customs.put(className, custom);
    }

    public void removeCustom0(String className) {
        customs.remove(className);
    }

    public CustomSerialization<Object> getCustom0(String className) {
        return UnsafeCast.cast(customs.get(className));
    }

    public CustomSerialization<Object> getDefaultSerialization0() {
        return DefaultSerialization.instance;
    }

    public SerializerFactory getHessianSerializerFactory() {
        return serializerFactory;
    }

    /**
     * Only the first call changes the flag, by compare-and-set from the initial state. Example:
     * calling with true and then false returns true, then false, and reuse stays enabled.
     */
    public boolean setReuseSerialization(boolean flag) {
        int newValue = flag ? REUSE_SERIAL_ENABLE : REUSE_SERIAL_DISABLE;
        if (reuseSerializationFlag.compareAndSet(REUSE_SERIAL_INIT, newValue)) {
            LoggerInit.LOGGER.warn("**********ReuseSerialization=" + flag); //$NON-NLS-1$
            return true;
        }
        return false;
    }

    /**
     * Reports false both before any setting and after reuse was disabled.
     */
    public boolean isReuseSerialization() {
        return REUSE_SERIAL_ENABLE == reuseSerializationFlag.get();
    }

    public SerializationUtilImpl() {
        // Registers the enum serializer factory with the shared Hessian factory that
        // getHessianSerializerFactory returns.
        serializerFactory.addFactory(new AliEnumSerializerFactory());
    }

    /**
     * The synchronized wrapper makes each single put, get and remove thread-safe; registering a
     * name again replaces the earlier serializer.
     */
    private Map<String, CustomSerialization<?>> customs = Collections
            .synchronizedMap(new HashMap<String, CustomSerialization<?>>());

    private SerializerFactory serializerFactory = new SerializerFactory();

    private AtomicInteger reuseSerializationFlag = new AtomicInteger(REUSE_SERIAL_INIT);

    private static final int REUSE_SERIAL_INIT = 0;
    private static final int REUSE_SERIAL_ENABLE = 1;
    private static final int REUSE_SERIAL_DISABLE = 2;
}
