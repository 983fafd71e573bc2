package com.taobao.remoting.serialize;

import com.caucho.hessian.io.SerializerFactory;

/**
 * 序列化支持类
 * <p>
 * 序列化工具包装实现
 * <ul>
 * <li>类初始化时通过反射创建SerializationUtilImpl作为单例实现</li>
 * <li>静态(工具)方法委托给该实现的对应抽象方法进行处理</li>
 * </ul>
 */
public abstract class SerializationUtil {

    /**
     * 该类型的单例
     */
    static final SerializationUtil impl;
    static {
        // Loaded by name with this class's loader. The class needs a public no-arg constructor and
        // must extend SerializationUtil.
        String implClazzName = "com.taobao.remoting.serialize.impl.SerializationUtilImpl";
        try {
            // 直接初始化相关实现
            impl = (SerializationUtil) Class.forName(implClazzName).newInstance();
        } catch (Exception e) {
            // Thrown from static initialization, so the first use fails with
            // ExceptionInInitializerError and later uses fail with NoClassDefFoundError.
            throw new RuntimeException("创建实例失败.", e);
        }
    }

    /**
     * 添加自定义的序列化实现
     * 
     * @param className
     *            类名
     * @param custom
     *            自定义序列化支持类的实例
     */
    public static void addCustom(String className, CustomSerialization<?> custom) {
        // Every static method delegates to impl, which is created once at class load.
        impl.addCustom0(className, custom);
    }

    /**
     * 抽象方法, 由不同实现进行
     * <p>
     * 详见addCustom
     * 
     * @param className
     * @param custom
     */
    public abstract void addCustom0(String className, CustomSerialization<?> custom);

    /**
     * 移除自定义的序列化实现
     * <p>
     * 详见addCustom
     * 
     * @param className
     *            类名
     */
    public static void removeCustom(String className) {
        impl.removeCustom0(className);
    }

    /**
     * 抽象方法, 由不同实现进行
     * <p>
     * 详见removeCustom(String className)
     * 
     * @param className
     */
    public abstract void removeCustom0(String className);

    /**
     * 获取自定义的序列化实现
     * <p>
     * 详见addCustom
     * 
     * @param className
     *            类名
     */
    public static CustomSerialization<Object> getCustom(String className) {
        return impl.getCustom0(className);
    }

    /**
     * 抽象方法, 由不同实现进行
     *
     * @param className
     *            String
     * @return CustomSerialization
     */
    public abstract CustomSerialization<Object> getCustom0(String className);

    /**
     * 获取默认的序列化方法
     */
    public static CustomSerialization<Object> getDefaultSerialization() {
        return impl.getDefaultSerialization0();
    }

    /**
     * 抽象方法, 由不同实现进行
     */
    public abstract CustomSerialization<Object> getDefaultSerialization0();

    /**
     * 设置是否支持对相同对象的序列化文本的重用
     * 
     * @param reuse
     *            如果需要其重用序列化文本, 则值设置为 <code>true</code>
     */
    public abstract boolean setReuseSerialization(boolean reuse);

    /**
     * 是否可以重用序列化的文本
     * 
     * @return <code>true</code>如果可以重用序列化的文本，否则返回<code>false</code>
     */
    public abstract boolean isReuseSerialization();

    /**
     * HESSIAN默认的序列化工厂
     */
    public abstract SerializerFactory getHessianSerializerFactory();

    /**
     * 返回本类的单例实现
     */
    public static SerializationUtil getImpl() {
        // Always the same instance created in the static block.
        return impl;
    }

}
