/*
 * Converts values between Java and the script engine. java2js passes a polyglot Value through
 * unchanged; otherwise it runs the TypeConvertInterceptor wrap hook and asks the current thread's
 * engine context to turn the result into a Value. js2java only runs the unwrap hook, so it needs
 * no context.
 */
package kd.sdk.kingscript.types;

import kd.sdk.annotation.SdkScriptWrapper;
import kd.sdk.kingscript.engine.KingScriptContext;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.types.convert.TypeConvertInterceptor;
import kd.sdk.kingscript.types.wrapper.DynamicScriptProxyWrapper;

import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.proxy.Proxy;
import org.graalvm.polyglot.proxy.ProxyObject;

/**
 * java与js类型间转化
 *
 */
public class Types {

    public static final String HOST_SHARED_CONSTRUCTOR_METHOD_NAME = "sharedOf";

    public static boolean isProxyToGuestValue(Object hostValue) {
        if (hostValue instanceof Proxy) {
            SdkScriptWrapper sdkScriptWrapper = hostValue.getClass().getAnnotation(SdkScriptWrapper.class);
            if (sdkScriptWrapper != null) {
                if (!(hostValue instanceof ProxyObject)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * java对象转化为js对象
     * 
     * @param value java对象
     * @return 返回js对象{@link Value}
     * @throws ScriptException 当前线程上下文无引擎信息时
     */
    public static Value java2js(Object value) {
        if (value instanceof Value) {
            return (Value) value;
        }
        // The wrap hook runs before the context check, so it still runs on a thread with no engine
        // bound, just before the ScriptException.
        value = TypeConvertInterceptor.hook_wrap(value);
        KingScriptContext ctx = KingScriptContext.get();
        if (ctx == null) {
            throw new ScriptException("java2js操作，务必在引擎的enter--leave范围内。(当前线程上下文无引擎信息)");
        }
        return ctx.getContext().asValue(value);
    }

    public static DynamicScriptProxyWrapper java2js_as_dynamic(Object object) {
        return DynamicScriptProxyWrapper.wrap(object);
    }

    /**
     * js对象转化为java的对象
     * 
     * @param value js对象{@link Value}
     * @return 返回java对象
     */
    @SuppressWarnings("unchecked")
    public static <T> T js2java(Object value) {
        // Unchecked cast: a mismatch between the hook's result and T only fails at the caller's
        // assignment, as a ClassCastException.
        return (T) TypeConvertInterceptor.hook_unwrap(value);
    }
}
