/*
 * Converts objects to and from byte arrays in one of three formats chosen by a type byte: Hessian
 * for 1, Java object serialization for 2 and 3, and Hessian2 for 4. Any other value throws
 * IllegalArgumentException. The class loader given at construction is used only when reading:
 * deserialize makes it the thread's context loader around doDeserialize, and the Java path also
 * resolves classes through it directly. The four static factories build Hessian readers and
 * writers that share the serializer factory from SerializationUtil, so both directions use the
 * same type mappings.
 */
package com.taobao.remoting.serialize;

import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;
import com.caucho.hessian.io.HessianInput;
import com.caucho.hessian.io.HessianOutput;
import com.taobao.remoting.locale.LogResources;
import com.taobao.remoting.serialize.impl.hessian.HessianInputFix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import org.apache.commons.io.input.ClassLoaderObjectInputStream;

/**
 * 在指定类加载器环境下的序列化处理.
 */
public class ClassLoaderSerialization {
    /**
     * Loader used to resolve classes while deserializing; serialize never consults it.
     */
    private ClassLoader loader;
    public ClassLoaderSerialization(ClassLoader loader) {
        this.loader = loader;
    }
    public byte[] serialize(byte serializeType, Object object) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        switch (serializeType) {
            case 1: {
                createHessianOutput(bout).writeObject(object);
                return bout.toByteArray();
            }
            case 2:
            case 3: {
                ObjectOutputStream javaOutput = new ObjectOutputStream(bout);
                try {
                    javaOutput.writeObject(object);
                    // Flushing before toByteArray pushes block-buffered data from
                    // ObjectOutputStream into bout; without it the returned array can be cut
                    // short.
                    javaOutput.flush();
                    return bout.toByteArray();
                } finally {
                    javaOutput.close();
                }
            }
            case 4: {
                Hessian2Output h2out = createHessian2Output(bout);
                h2out.writeObject(object);
                // Hessian2Output buffers internally, so flush must come before reading bout, or
                // the array may be empty or partial.
                h2out.flush();
                return bout.toByteArray();
            }
            default:
                throw new IllegalArgumentException(LogResources.getLog(LogResources.INVALID_SERIALIZE,
                        serializeType));
        }
    }
    /**
     * Saves the caller's context class loader and restores it in finally, so the swap lasts only
     * for this call, even when decoding throws.
     */
    public Object deserialize(byte serializeType, byte[] in, int offset) throws IOException {
        ClassLoader oldContextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(loader);
            return doDeserialize(serializeType, in, offset);
        } finally {
            Thread.currentThread().setContextClassLoader(oldContextClassLoader);
        }
    }
    /**
     * Decodes from offset to the end of the array; for a 10-byte array and offset 4, the decoder
     * sees 6 bytes. Called directly, it leaves the context class loader unchanged, so the Hessian
     * paths then see whatever loader the thread already has.
     */
    public Object doDeserialize(byte serializeType, byte[] in, int offset) throws IOException {
        ByteArrayInputStream input = new ByteArrayInputStream(in, offset, in.length - offset);
        switch (serializeType) {
            case 1: {
                HessianInput hin = createHessianInput(input);
                return hin.readObject();
            }
            case 2:
            case 3: {
                // ClassLoaderObjectInputStream looks classes up in loader rather than the default,
                // so types visible only to that loader can be rebuilt.
                ObjectInputStream javaInput = new ClassLoaderObjectInputStream(loader, input);
                try {
                    return javaInput.readObject();
                } catch (ClassNotFoundException e) {
                    // Only the message is kept; the ClassNotFoundException is not attached as the
                    // cause.
                    throw new IOException(e.getMessage());
                } finally {
                    input.close();
                    javaInput.close();
                }
            }
            case 4: {
                return createHessian2Input(input).readObject();
            }
            default:
                throw new IllegalArgumentException(LogResources.getLog(LogResources.INVALID_SERIALIZE,
                        serializeType));
        }
    }
    public static HessianOutput createHessianOutput(OutputStream out) {
        HessianOutput hout = new HessianOutput(out);
        hout.setSerializerFactory(SerializationUtil.getImpl().getHessianSerializerFactory());
        return hout;
    }
    public static HessianInput createHessianInput(InputStream in) {
        // The reader is a HessianInputFix rather than a plain HessianInput.
        HessianInput hin = new HessianInputFix(in);
        hin.setSerializerFactory(SerializationUtil.getImpl().getHessianSerializerFactory());
        return hin;
    }
    public static Hessian2Output createHessian2Output(OutputStream out) {
        Hessian2Output h2out = new Hessian2Output(out);
        h2out.setSerializerFactory(SerializationUtil.getImpl().getHessianSerializerFactory());
        return h2out;
    }
    public static Hessian2Input createHessian2Input(InputStream in) {
        Hessian2Input hin = new Hessian2Input(in);
        hin.setSerializerFactory(SerializationUtil.getImpl().getHessianSerializerFactory());
        return hin;
    }
}
