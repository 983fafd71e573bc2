/*
 * Writes and reads objects under a one-byte protocol code: 1 selects Hessian, 2 and 3 plain Java
 * serialization, 4 Hessian2, and any other value is rejected with IllegalArgumentException. When
 * Remoting.serialUtil() reports reuse enabled, the Java and Hessian writers swap in nested
 * subclasses. These cache the serialized bytes of each SerialDataReusable object in a per-format
 * weak map and emit those bytes on later writes instead of serializing again. The input factories
 * first give the current thread a context class loader if it has none.
 */
package com.taobao.remoting.serialize;

import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;
import com.caucho.hessian.io.SerializerFactory;
import com.caucho.hessian.io.HessianInput;
import com.caucho.hessian.io.HessianOutput;
import com.taobao.remoting.Remoting;
import com.taobao.remoting.serialize.impl.SliceOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 框架默认的序列化/反序列化实现
 * <ul>
 * <li>支持JAVA/HESSIAN/HESSIAN2等序列化方式</li>
 * <li>读取时若线程上下文classloader为空, 则将其设置为本类的classloader</li>
 * </ul>
 */
public class DefaultSerialization implements CustomSerialization<Object> {
    /**
     * Shared instance; the class keeps no per-instance state, so one object can serve all callers.
     */
    public static final DefaultSerialization instance = new DefaultSerialization();
    /**
     * Built once with this class's loader and used only by the Hessian2 factories; Hessian
     * (protocol 1) streams take their factory from Remoting.serialUtil() instead.
     */
    private static SerializerFactory _serializerFactory = new SerializerFactory(
            DefaultSerialization.class.getClassLoader());

    /*
     * @see
     * com.taobao.remoting.serialize.CustomSerialization#serialize(java.lang
     * .Object, byte, java.io.OutputStream)
     */
    public void serialize(Object o, byte protocol, OutputStream out) throws IOException {
        // 1: HESSIAN, 2/3: JAVA, 4: HESSIAN2
        switch (protocol) {
        case 2:
        case 3: {
            // Closing bos in the finally closes out as well, so the caller's stream cannot be used
            // after a Java write, unlike the Hessian branches, which leave it open.
            ObjectOutputStream bos = Remoting.serialUtil().isReuseSerialization() ? new JavaObjectOutputStream(out)
                        : new ObjectOutputStream(out);
            try {
                bos.writeObject(o);
                bos.flush();
            } finally {
                bos.close();
            }
            break;
        }
        case 1: {
            HessianOutput hOutput = createHessianOutput(out);
            hOutput.writeObject(o);
            break;
        }
        case 4: {
            Hessian2Output hOutput = createHessian2Output(out);
            hOutput.writeObject(o);
            // Hessian2Output buffers its output internally, so without this flush bytes could stay
            // unwritten in its buffer; out itself is left open.
            hOutput.flush();
            break;
        }
        default:
            throw new IllegalArgumentException("不可识别的序列化协议: " + protocol);
        }
    }

    /*
     * @see
     * com.taobao.remoting.serialize.CustomSerialization#deserialize(java.io.
     * InputStream, byte)
     */
    public Object deserialize(InputStream in, byte protocol) throws IOException {
        // 1: HESSIAN, 2/3: JAVA, 4: HESSIAN2
        switch (protocol) {
        case 2:
        case 3: {
            // The ObjectInputStream constructor reads the stream header. Input from the headerless
            // reuse path still parses, because JavaObjectOutputStream's delegate writes that
            // header first.
            ObjectInputStream bis = new ObjectInputStream(in);
            try {
                return bis.readObject();
            } catch (ClassNotFoundException ex) {
                // A missing class becomes an IOException carrying its message, with ex.getCause()
                // attached as the cause.
                throw new IOException("ClassNotFoundException:" + ex.getMessage(), ex.getCause());
            } finally {
                bis.close();
            }
        }
        case 1: {
            try {
                HessianInput hInput = createHessianInput(in);
                return hInput.readObject();
            } catch (IOException ioe) {
                // Rebuilds the error with the URL the HessianInput class file was loaded from
                // appended, and copies the original stack trace; the original exception is not
                // kept as the cause.
                IOException newIoe = new IOException(ioe.getMessage() + ", "
                        + HessianInput.class.getResource("HessianInput.class"));
                newIoe.setStackTrace(ioe.getStackTrace());
                throw newIoe;
            }
        }
        case 4: {
            Hessian2Input hInput = createHessian2Input(in);
            // Hessian2 read errors propagate unchanged, without the library location that protocol
            // 1 adds.
            return hInput.readObject();
        }
        default:
            throw new IllegalArgumentException("不可识别的序列化协议: " + protocol);
        }
    }

    // 基于java的复制
    private static class JavaObjectOutputStream extends ObjectOutputStream {
        /**
         * The protected no-arg super constructor puts ObjectOutputStream into override mode.
         * writeObject then calls writeObjectOverride, and all real output goes to delegate, which
         * writes the stream header to os when it is created.
         */
        JavaObjectOutputStream(OutputStream _os) throws IOException {
            super();
            os = _os;
            delegate = new ObjectOutputStream(os);
        }

        public void flush() throws IOException {
            delegate.flush();
        }

        public void close() throws IOException {
            delegate.close();
        }

        protected void writeObjectOverride(Object obj) throws IOException {
            if (!(obj instanceof SerialDataReusable)) {
                delegate.writeObject(obj);
                return;
            }

            SerialDataReusable reuseSerialObj = (SerialDataReusable) obj;
            byte[] reuseSerial = reuseSerialCache.get(reuseSerialObj);
            // Pushes any bytes the delegate has buffered out to os before cached bytes are written
            // to os directly, keeping the output in write order.
            delegate.flush();
            if (null == reuseSerial) {
                ByteArrayOutputStream binary = new ByteArrayOutputStream();
                // The cached bytes carry no stream header, since the delegate has already written
                // one to os. The ObjectOutputStream constructor calls writeStreamHeader, which
                // this override leaves empty.
                ObjectOutputStream oos = new ObjectOutputStream(binary) {
                    protected void writeStreamHeader() throws IOException {
                    } // 重用时不写流头
                };
                oos.writeObject(reuseSerialObj);
                oos.flush();
                oos.close();
                reuseSerial = binary.toByteArray();
                // The WeakHashMap keys on the object's equals and hashCode, so equal reusable
                // objects share one byte array. An entry disappears once its key is no longer
                // strongly reachable.
                reuseSerialCache.put(reuseSerialObj, reuseSerial);
            }
            // A SliceOutputStream receives the cached array through addSlice; any other stream
            // receives it through write.
            if (os instanceof SliceOutputStream) {
                ((SliceOutputStream) os).addSlice(reuseSerial);
            } else {
                os.write(reuseSerial);
            }
        }

        /**
         * Static, so all JavaObjectOutputStream instances share it; it is separate from the
         * Hessian cache because the two formats encode differently.
         */
        private static Map<SerialDataReusable, byte[]> reuseSerialCache = Collections.synchronizedMap(new WeakHashMap<SerialDataReusable, byte[]>());
        private final OutputStream os;
        private final ObjectOutputStream delegate;
    }

    // 基于HESSIAN的复制
    private static class HessianObjectOutputStream extends HessianOutput {
        public HessianObjectOutputStream(OutputStream _os) {
            super(_os);
        }

        /*
         * @see com.caucho.hessian.io.HessianOutput#writeObject(java.lang.Object)
         */
        public void writeObject(Object object) throws IOException {
            if (!(object instanceof SerialDataReusable)) {
                super.writeObject(object);
                return;
            }

            SerialDataReusable reuseSerialObj = (SerialDataReusable) object;
            byte[] reuseSerial = reuseSerialCache.get(reuseSerialObj);
            if (null == reuseSerial) {
                ByteArrayOutputStream binary = new ByteArrayOutputStream();
                // The reusable object is encoded with a plain HessianOutput, so this override is
                // not re-entered for it. It uses the same serializer factory as
                // createHessianOutput.
                HessianOutput hout = new HessianOutput(binary);
                hout.setSerializerFactory(Remoting.serialUtil().getHessianSerializerFactory());
                hout.writeObject(object);
                reuseSerial = binary.toByteArray();
                reuseSerialCache.put(reuseSerialObj, reuseSerial);
            }
            if (os instanceof SliceOutputStream) {
                ((SliceOutputStream) os).addSlice(reuseSerial);
            } else {
                os.write(reuseSerial);
            }
        }

        private static Map<SerialDataReusable, byte[]> reuseSerialCache = Collections.synchronizedMap(new WeakHashMap<SerialDataReusable, byte[]>());

    }

    /**
     * 创建Hessian输出流
     * 
     * @param out
     *            待写入的数据输出流
     * @return Hessian输出流
     */
    public static HessianOutput createHessianOutput(OutputStream out) {
        // Reuse applies only to Hessian (protocol 1) output; createHessian2Output never wraps its
        // stream.
        HessianOutput hout = Remoting.serialUtil().isReuseSerialization() ? new HessianObjectOutputStream(
                out) : new HessianOutput(out);
        hout.setSerializerFactory(Remoting.serialUtil().getHessianSerializerFactory());
        return hout;
    }

    /**
     * 创建Hessian输入流, 线程上下文ClassLoader为空时进行设置
     * 
     * @param in
     *            待读取的数据输入流
     * @return Hessian输入流
     */
    public static HessianInput createHessianInput(InputStream in) {
        ClassLoader tccl = Thread.currentThread().getContextClassLoader();
        // Sets the context loader only when none is present and never restores it, so the calling
        // thread keeps this class's loader afterward.
        if (tccl == null) {
            Thread.currentThread().setContextClassLoader(
                    DefaultSerialization.class.getClassLoader());
        }
        HessianInput hin = new HessianInput(in);
        hin.setSerializerFactory(Remoting.serialUtil().getHessianSerializerFactory());
        return hin;
    }

    /**
     * 创建Hessian2输出流
     * 
     * @param out
     *            待写入的数据输出流
     * @return Hessian2输出流
     */
    public static Hessian2Output createHessian2Output(OutputStream out) {
        Hessian2Output h2out = new Hessian2Output(out);
        h2out.setSerializerFactory(_serializerFactory);
        return h2out;
    }

    /**
     * 创建Hessian2输入流, 线程上下文ClassLoader为空时进行设置
     * 
     * @param in
     *            待读取的数据输入流
     * @return Hessian2输入流
     */
    public static Hessian2Input createHessian2Input(InputStream in) {
        ClassLoader tccl = Thread.currentThread().getContextClassLoader();
        if (tccl == null) {
            Thread.currentThread().setContextClassLoader(
                    DefaultSerialization.class.getClassLoader());
        }
        Hessian2Input hin = new Hessian2Input(in);
        hin.setSerializerFactory(_serializerFactory);
        return hin;
    }

    /**
     * 将从输入流中读取的内容按照Hessian将其反序列化为指定类型的实现类
     * 
     * @param is
     *            待读取的数据输入流
     * @param type
     *            执行对象类
     * @return 指定 的对象类型实例
     * @throws IOException
     *             读取异常
     */
    public <T> T hessianReadObject(InputStream is, Class<T> type) throws IOException {
        try {
            HessianInput hin = createHessianInput(is);
            // readObject(type) passes the expected class to Hessian. The cast to T is unchecked,
            // so a type mismatch surfaces as ClassCastException at the caller's assignment.
            return (T) hin.readObject(type);
        } catch (IOException ioe) {
            IOException newIoe = new IOException(ioe.getMessage() + ", "
                    + HessianInput.class.getResource("HessianInput.class"));
            newIoe.setStackTrace(ioe.getStackTrace());
            throw newIoe;
        }
    }

}
