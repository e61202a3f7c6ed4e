/*
 * Holds the two static hooks that convert every value crossing between Java and the script
 * runtime. hook_wrap relies on TypeMappings having been filled by setup. Before that, find returns
 * null and every object passes through unwrapped.
 */
package kd.sdk.kingscript.types.convert;

import java.util.List;

import kd.sdk.kingscript.types.adapter.config.TypeAdapterConfigItem;
import kd.sdk.kingscript.types.mapping.TypeMappings;
import kd.sdk.kingscript.types.wrapper.ScriptObjectWrapper;

import org.graalvm.polyglot.Value;

/**
 * Java 与脚本之间传值时的转换: hook_wrap 按 TypeMappings 把 Java 对象换成其脚本封装,
 * hook_unwrap 把脚本值换回 Java 对象。
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class TypeConvertInterceptor {

    public static Object hook_wrap(Object value) {
        // Values and wrappers already live on the script side, so they are returned unchanged.
        // This also stops a wrapper from being wrapped a second time.
        if (value == null || value instanceof Value || value instanceof ScriptObjectWrapper) {
            return value;
        }
        TypeAdapterConfigItem item = TypeMappings.find(value.getClass());
        // A class with neither an exact mapping nor a subtype mapping passes through as the raw
        // Java object.
        return item == null ? value : item.adapt(value);
    }

    /**
     * A Value becomes its host or proxy object, a string, boolean or number, or for other script
     * objects a polyglot Map/List view; a wrapper passed as Java object becomes the wrapped one.
     */
    public static Object hook_unwrap(Object value) {
        if (value instanceof Value) {
            Value v = (Value) value;
            // Null is tested first, because a null Value is neither host, proxy nor primitive.
            if (v.isNull()) {
                return null;
            } else if (v.isHostObject()) {
                return v.asHostObject();
            } else if (v.isProxyObject()) {
                return v.asProxyObject();
            } else if (v.isString()) {
                return v.asString();
            } else if (v.isBoolean()) {
                return v.asBoolean();
            } else if (v.isNumber()) {
                // Numbers take the narrowest type that fits: 5 gives Integer, 3000000000 is too
                // big for int and gives Long, and 1.5 gives Double.
                return v.fitsInInt() ? (Object) v.asInt() : v.fitsInLong() ? (Object) v.asLong() : (Object) v.asDouble();
            } else if (v.hasArrayElements()) {
                // Arrays are tested before the general Object case, so they become a List and not
                // a Map.
                return v.as(List.class);
            }
            return v.as(Object.class);
        }
        if (value instanceof ScriptObjectWrapper) {
            return ((ScriptObjectWrapper) value).unwrap();
        }
        return value;
    }
}
