package com.taobao.remoting.serialize;

import java.io.Serializable;

/**
 * 可重用串行化数据标记
 * <p>
 * 对于同一个实现本接口的对象, Remoting在开启序列化重用时会缓存其序列化后的字节数组(byte[])并在之后的请求中重用，避免将对象多次序列化的消耗
 * <p>
 * 因此本接口的实现类应当是对象在一段时间内不具有变化性的场合下使用，否则在远程调用时，服务器端所获取的对象是一个被"冻结"的对象
 * <p>
 * 该接口的实现者应该保证对象自被序列化后便不会被再次修改，则此时之后的序列化都不需要进行，而可以利用其之前的序列化文本重用之
 */
public interface SerialDataReusable extends Serializable {

}
