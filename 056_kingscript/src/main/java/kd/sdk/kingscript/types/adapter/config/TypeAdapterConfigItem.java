/*
 * Holds one mapping from a Java source type to a script-side target type, plus the function that
 * converts one instance. When includeSubTypes is set, TypeMappings.find can also return the item
 * for subclasses of the source type.
 */
package kd.sdk.kingscript.types.adapter.config;

import java.util.function.Function;

/**
 * 一个映射项: 源 Java 类型(可含子类)的对象经 adapter 转为目标脚本封装类型
 */
public final class TypeAdapterConfigItem<S, T> {

    private final Class<S> sourceType;
    private final Class<T> targetType;
    private final boolean includeSubTypes;
    private final Function<S, T> adapter;

    public TypeAdapterConfigItem(Class<S> sourceType, Class<T> targetType, boolean includeSubTypes, Function<S, T> adapter) {
        this.sourceType = sourceType;
        this.targetType = targetType;
        this.includeSubTypes = includeSubTypes;
        this.adapter = adapter;
    }

    public Class<S> getSourceType() {
        return sourceType;
    }

    public Class<T> getTargetType() {
        return targetType;
    }

    public boolean isIncludeSubTypes() {
        return includeSubTypes;
    }

    /**
     * Passes the value straight to the adapter function without any null or type check, so the
     * caller must supply an instance of the source type.
     */
    public T adapt(S source) {
        return adapter.apply(source);
    }
}
