/*
 * Writes an enum constant as a typed Hessian map holding only its name, the shape
 * AliEnumDeserializer reads back.
 */
package com.taobao.remoting.serialize.impl.hessian;

import com.caucho.hessian.io.AbstractHessianOutput;
import com.caucho.hessian.io.AbstractSerializer;
import com.alibaba.common.lang.enumeration.Enum;

import java.io.IOException;

/**
 * 枚举常量只写出其类名与常量名
 */
public class AliEnumSerializer extends AbstractSerializer {
    private final Class<?> type;

    public AliEnumSerializer(Class<?> _type) {
        type = _type;
    }

    public void writeObject(Object obj, AbstractHessianOutput out) throws IOException {
        // addRef returns true when this object was already written in the stream; only a
        // back-reference goes out then.
        if (out.addRef(obj)) {
            return;
        }
        out.writeMapBegin(type.getName());
        out.writeString("name");
        out.writeString(((Enum) obj).getName());
        out.writeMapEnd();
    }
}
