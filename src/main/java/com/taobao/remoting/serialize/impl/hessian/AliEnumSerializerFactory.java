/*
 * Lets Hessian handle subclasses of the Alibaba enumeration base class. For any class assignable
 * to that base, each lookup builds a new AliEnumSerializer or AliEnumDeserializer for that exact
 * class. Every other class gets null from this factory.
 */
package com.taobao.remoting.serialize.impl.hessian;

import com.caucho.hessian.io.AbstractSerializerFactory;
import com.caucho.hessian.io.Deserializer;
import com.caucho.hessian.io.HessianProtocolException;
import com.caucho.hessian.io.Serializer;

public class AliEnumSerializerFactory extends AbstractSerializerFactory {
    public Serializer getSerializer(Class serializerClass) throws HessianProtocolException {
        if (com.alibaba.common.lang.enumeration.Enum.class.isAssignableFrom(serializerClass)) {
            return new AliEnumSerializer(serializerClass);
        }

        return null;
    }

    public Deserializer getDeserializer(Class deserializerClass) throws HessianProtocolException {
        if (com.alibaba.common.lang.enumeration.Enum.class.isAssignableFrom(deserializerClass)) {
            return new AliEnumDeserializer(deserializerClass);
        }

        return null;
    }
}
