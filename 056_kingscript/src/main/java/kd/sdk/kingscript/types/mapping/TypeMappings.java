/*
 * Shared static tables that turn Java classes into their script wrappers and back. setup fills the
 * exact-class map and the ordered item list through TypeAdapters.setup. It then registers a
 * host-access conversion for each source type, so that a wrapper returned by a script is accepted
 * where Java expects the wrapped type. find reads the same tables: an exact-class hit first, then
 * a scan of the item list in order.
 */
package kd.sdk.kingscript.types.mapping;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.sdk.kingscript.types.adapter.TypeAdapters;
import kd.sdk.kingscript.types.adapter.config.TypeAdapterConfigItem;
import kd.sdk.kingscript.types.wrapper.ScriptObjectWrapper;

import org.graalvm.polyglot.HostAccess;
import org.graalvm.polyglot.Value;

/**
 * Java 类型与脚本封装类型的映射表, 由 TypeAdapters 从 TypeAdapterConfig 配置中建立。
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class TypeMappings {

    // Exact source class to item, the first place find looks.
    private static final Map<Class, TypeAdapterConfigItem> typeProcessorMap = new ConcurrentHashMap<>();
    private static final List<Class> classes = new ArrayList<>();
    // Kept in insertion order, and that order settles which subtype item find returns.
    private static final List<TypeAdapterConfigItem> configItems = new ArrayList<>();

    /**
     * Loads the mappings once, and lets a wrapper handed back from a script be passed where Java
     * expects the wrapped type.
     */
    public static synchronized void setup(HostAccess.Builder accessBuilder) {
        TypeAdapters.setup(typeProcessorMap, classes, configItems);
        for (TypeAdapterConfigItem item : configItems) {
            Class sourceType = item.getSourceType();
            // When source and target are the same type there is no wrapper to unwrap, so no
            // conversion is registered.
            if (sourceType == item.getTargetType()) {
                continue;
            }
            // Both lambdas go through unwrapWrapper. A Value holding a wrapper of the right source
            // type is accepted and cast. Any other Value gives null, and isInstance(null) is
            // false, so the predicate rejects it.
            accessBuilder.targetTypeMapping(Value.class, sourceType,
                    v -> sourceType.isInstance(unwrapWrapper(v)),
                    v -> sourceType.cast(unwrapWrapper(v)));
        }
    }

    private static Object unwrapWrapper(Value v) {
        // Only host or proxy objects can hold a wrapper. Every other Value, and any non-wrapper
        // object, yields null.
        Object obj = v.isProxyObject() || v.isHostObject() ? (v.isHostObject() ? v.asHostObject() : v.asProxyObject()) : null;
        return obj instanceof ScriptObjectWrapper ? ((ScriptObjectWrapper) obj).unwrap() : null;
    }

    /**
     * The item for the exact class, else the first item that includes subtypes of a super type.
     */
    public static TypeAdapterConfigItem find(Class<?> cls) {
        TypeAdapterConfigItem item = typeProcessorMap.get(cls);
        if (item == null) {
            // The first matching item in list order wins. If items for Object and for Number both
            // include subtypes, Integer gets whichever of the two was added first.
            for (TypeAdapterConfigItem each : configItems) {
                if (each.isIncludeSubTypes() && each.getSourceType().isAssignableFrom(cls)) {
                    return each;
                }
            }
        }
        // Null when there is neither an exact match nor a subtype match.
        return item;
    }
}
