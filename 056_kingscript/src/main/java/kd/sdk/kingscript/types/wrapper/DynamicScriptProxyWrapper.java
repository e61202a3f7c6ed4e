/*
 * Adapts a Java bean or a polyglot Value into a script-visible proxy object that holds both the
 * Java bean and its script-side Value. wrap validates the input and derives the missing side by
 * converting through Types. The constructor then checks that the converted wrapper shares the same
 * host object. Member reads and writes try, in order, a real member on the script value, a
 * bean-style accessor, and finally an optional DynamicScriptObject lookup, throwing
 * ScriptException when none applies.
 */
package kd.sdk.kingscript.types.wrapper;

import java.util.Set;
import java.util.TreeSet;

import kd.sdk.annotation.SdkScriptWrapper;
import kd.sdk.kingscript.engine.KingScriptContext;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.types.ScriptExecutable;
import kd.sdk.kingscript.types.ScriptObject;
import kd.sdk.kingscript.types.Types;
import kd.sdk.kingscript.types.adapter.TypeAdapters;
import kd.sdk.kingscript.types.builtins.ScriptExecutableWrapper;
import kd.sdk.kingscript.util.BeanUtil;
import kd.sdk.kingscript.util.Todo;

import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.proxy.ProxyExecutable;

public final class DynamicScriptProxyWrapper implements ScriptProxyWrapper<Object> {

    private final Object javaBean;
    private final Object javaBeanWrapper;
    private final Value jsObject;

    /**
     * Set when either the converted wrapper or the bean is a DynamicScriptObject, with the wrapper
     * taking precedence; null disables the dynamic fallback in every member operation.
     */
    private DynamicScriptObject dynamicMemberLookup;

    public static DynamicScriptProxyWrapper wrap(Object object) {
        return wrap(object, true);
    }

    private static DynamicScriptProxyWrapper wrap(Object object, boolean checkIfScriptObject) {
        if (checkIfScriptObject) {
            checkIfScriptObject(object);
        }
        // An already wrapped input is returned as is rather than being wrapped twice.
        if (object instanceof DynamicScriptProxyWrapper) {
            return (DynamicScriptProxyWrapper) object;
        }
        Object javaBean;
        Value jsObject;
        if (object instanceof Value) {
            jsObject = (Value) object;
            // For a Value input, the bean is recovered by js2java, which is the same conversion
            // the constructor applies to build javaBeanWrapper.
            javaBean = Types.js2java(jsObject);
        } else {
            javaBean = object;
            if (TypeAdapters.isWrapSelfObjectType(object)) {
                KingScriptContext ctx = KingScriptContext.get();
                // Stock GraalJS converts without type hooks, so the object itself becomes the host object.
                jsObject = ctx.getContext().asValue(object);
            } else {
                jsObject = Types.java2js(object);
            }
        }
        return new DynamicScriptProxyWrapper(javaBean, jsObject);
    }

    private static void checkIfScriptObject(Object object) {
        Class<?> cls = object.getClass();
        if (!ScriptObject.class.isAssignableFrom(cls)) {
            throw new ScriptException("wrap " + cls.getName() + "必须实现" + ScriptObject.class.getName() + "接口");
        }
        if (cls.getAnnotation(SdkScriptWrapper.class) == null) {
            throw new ScriptException("wrap " + cls.getName() + "必须标注@" + SdkScriptWrapper.class.getSimpleName());
        }
    }

    private DynamicScriptProxyWrapper(Object javaBean, Value jsObject) {
        this.javaBean = javaBean;
        this.javaBeanWrapper = Types.js2java(jsObject);
        this.jsObject = jsObject;

        if (javaBeanWrapper instanceof DynamicScriptObject) {
            this.dynamicMemberLookup = (DynamicScriptObject) javaBeanWrapper;
        } else if (javaBean instanceof DynamicScriptObject) {
            this.dynamicMemberLookup = (DynamicScriptObject) javaBean;
        }

        checkWrapper();
    }

    /**
     * Accepts the pair only when the wrapper is the bean itself, or when js2java of the wrapper
     * returns that same bean reference; any other pairing throws ScriptException naming both
     * classes.
     */
    private void checkWrapper() {
        if (javaBeanWrapper == javaBean) {
        } else if (Types.js2java(javaBeanWrapper) == javaBean) {
        } else {
            throw new ScriptException("封装类"
                    + javaBeanWrapper.getClass().getSimpleName()
                    + "未与Host共享对象"
                    + javaBean.getClass().getSimpleName()
                    + "，请检查TypeAdapterConfig配置和"
                    + javaBeanWrapper.getClass().getSimpleName()
                    + "的实现。");
        }
    }

    @Override
    public Object unwrap() {
        return javaBean;
    }

    /**
     * Reads in priority order: an existing script member wins; then a getter such as getName or
     * isName for key name, called with no arguments; then the dynamic lookup, whose Java result is
     * converted with java2js.
     */
    @Override
    public Object getMember(String key) {
        if (jsObject.hasMember(key)) {
            return jsObject.getMember(key);
        }
        Value getter = getGetter(key);
        if (getter != null && getter.canExecute()) {
            return getter.execute();
        }
        if (dynamicMemberLookup != null) {
            return Types.java2js(dynamicMemberLookup.get(key));
        }
        throw new ScriptException("No such member: " + key
                + " @" + javaBean.getClass().getSimpleName()
                + " or @" + javaBeanWrapper.getClass().getSimpleName());
    }

    @Override
    public void putMember(String key, Value value) {
        // 先查找是否存在
        if (jsObject.hasMember(key)) {
            jsObject.putMember(key, value);
            return;
        }
        // 判断是否有Setter
        Value setter = getSetter(key);
        // 如果有Setter，执行Setter
        if (setter != null && setter.canExecute()) {
            setter.execute(value);
            return;
        }
        // 尝试动态成员查找
        if (dynamicMemberLookup != null) {
            // 先把值取出来
            Object obj = dynamicMemberLookup.get(key);
            // A dynamic member holding an executable is invoked with the value instead of being
            // replaced, and only that single argument is passed.
            if (obj instanceof ScriptExecutable) { // 如果是脚本可执行对象
                Todo.todo("处理多参数的情况");
                ScriptExecutableWrapper.sharedOf((ScriptExecutable) obj)
                        .execute(value); // 执行它
            } else if (obj instanceof ProxyExecutable) { // 如果是Host可执行对象
                ((ProxyExecutable) obj).execute(value); // 执行它
            } else { // 其他情况
                dynamicMemberLookup.set(key, Types.js2java(value));// 直接设置
            }
            return;
        }
        throw new ScriptException("No such member: " + key
                + " @" + javaBean.getClass().getSimpleName()
                + " or @" + javaBeanWrapper.getClass().getSimpleName());
    }

    @Override
    public boolean removeMember(String key) {
        // Only the dynamic lookup can remove members; this never returns false, because a missing
        // lookup and an unsuccessful remove both throw.
        if (dynamicMemberLookup != null) {
            if (dynamicMemberLookup.remove(key)) {
                return true;
            }
        }
        throw new UnsupportedOperationException("removeMember() not supported.");
    }

    @Override
    public Object getMemberKeys() {
        // TreeSet sorts the names and removes duplicates present on both sides; getter-derived
        // names are not added, so hasMember can be true for a key not listed here.
        Set<String> members = new TreeSet<>(jsObject.getMemberKeys());
        if (dynamicMemberLookup != null) {
            members.addAll(dynamicMemberLookup.keys());
        }
        return members.toArray(new String[members.size()]);
    }

    @Override
    public boolean hasMember(String key) {
        return getGetter(key) != null || jsObject.hasMember(key)
                || (dynamicMemberLookup != null && dynamicMemberLookup.has(key));
    }

    /**
     * Value.getMember returns null when a member is absent, so the is-prefixed name is tried only
     * when no get-prefixed member exists; a non-executable result is still returned, and callers
     * check canExecute.
     */
    private Value getGetter(String key) {
        // javascript, polyglot, etc..
        Value getter = jsObject.getMember("get" + BeanUtil.firstLetterUpperCase(key));
        if (getter == null) {
            getter = jsObject.getMember("is" + BeanUtil.firstLetterUpperCase(key));
        }
        return getter;
    }

    private Value getSetter(String key) {
        // javascript, polyglot, etc..
        return jsObject.getMember("set" + BeanUtil.firstLetterUpperCase(key));
    }
}
