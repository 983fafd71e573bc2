package com.taobao.remoting.serialize;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 自定义序列化/反序列化的接口
 * <ul>
 * <li>任何用户自定义序列化实现都应继承此接口</li>
 * </ul>
 */
public interface CustomSerialization<T> {

    /**
     * 对object序列化输出到OutputStream
     * 
     * @param o
     *            待序列化对象
     * @param protocol
     *            序列化协议
     * @param outputStream
     *            序列化输出
     */
    public void serialize(T o, byte protocol, OutputStream outputStream) throws IOException;

    /**
     * 将输入流反序列化为object
     * 
     * @param inputStream
     *            待反序列化的数据
     * @param protocol
     *            序列化协议
     */
    public T deserialize(InputStream inputStream, byte protocol) throws IOException;
}
