/*
 * Hessian deserializer for enum-like classes whose constants are public static fields. readMap
 * scans the map for the "name" entry and skips every other value. It then finds the matching
 * constant by reflection and returns that existing instance, not a new one. The constant is
 * registered as a Hessian reference so that later back-references resolve to it.
 */
package com.taobao.remoting.serialize.impl.hessian;

import com.caucho.hessian.io.AbstractDeserializer;
import com.caucho.hessian.io.AbstractHessianInput;
import com.caucho.hessian.io.HessianProtocolException;
import com.alibaba.common.lang.enumeration.Enum;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * 按常量名取回该枚举类中的同一个常量(类的public static字段)
 */
public class AliEnumDeserializer extends AbstractDeserializer {
    private final Class<?> type;

    public AliEnumDeserializer(Class<?> _type) {
        type = _type;
    }

    public Class<?> getType() {
        return type;
    }

    public Object readMap(AbstractHessianInput in) throws IOException {
        String name = null;
        while (!in.isEnd()) {
            String key = in.readString();
            if ("name".equals(key)) {
                name = in.readString();
            } else {
                // Every other value must still be read so the stream stays positioned on the next
                // key.
                in.readObject();
            }
        }
        in.readMapEnd();

        // If no "name" entry was read, name is null, nothing matches and find throws.
        Object constant = find(name);
        // Registering the constant lines up with the addRef on the writing side, so
        // back-references to it resolve to the same object.
        in.addRef(constant);
        return constant;
    }

    private Object find(String name) throws IOException {
        // getFields returns only public fields, including inherited ones.
        for (Field field : type.getFields()) {
            // Instance fields are skipped because field.get(null) works only on static fields.
            if (!Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                Object value = field.get(null);
                // isInstance filters out static fields of other types, and null values, before the
                // cast to Enum.
                if (type.isInstance(value) && ((Enum) value).getName().equals(name)) {
                    return value;
                }
            } catch (IllegalAccessException e) {
                throw new HessianProtocolException(e);
            }
        }
        throw new HessianProtocolException("枚举类[" + type.getName() + "]中没有常量[" + name + "]");
    }
}
