/*
 * Decides once, when the class loads, whether Dubbo gets a Serialization built on this component's
 * own framework or null. The JVM system property mservice.rpc.serialization.useDubboNative drives
 * it, and get() returns null when that property is true.
 */
package kd.bos.mservice.rpc.dubbo.serialize;

import com.alibaba.dubbo.common.serialize.Serialization;

import kd.bos.mservice.common.serialization.SerializationFactory;

/**
 * 自定义可插拔的序列化框架
 */
public class CustomSerializationFactory {
    /*
     * 是否使用原生的Dubbo序列化，即不使用本组件提供的序列化框架。
     */
    private static final boolean USE_DUBBO_NATIVE = Boolean.getBoolean("mservice.rpc.serialization.useDubboNative");

    /**
     * Built during static initialization, so SerializationFactory.get() runs only when the native
     * flag is false.
     */
    private final static Serialization instance = init();

    /**
     * 获取序列化实例
     */
    public static Serialization get() {
        // Boolean.getBoolean was read once at class load, so setting the property later has no
        // effect.
        if (USE_DUBBO_NATIVE) {
            return null;
        }
        return instance;
    }

    private static Serialization init() {
        if (USE_DUBBO_NATIVE)
            return null;
        // 使用本组件提供的序列化框架
        return new SerializationAdapter(SerializationFactory.get());
    }
}
