/*
 * Generates interface types tied to a script path and creates proxy objects that implement them by
 * calling members of a script export. defineInterface must run first: it builds with Byte Buddy
 * one interface extending the requested ones plus ScriptImplement, caches it per path and
 * interface set, and records its path. newInstance looks that path up, evaluates the script in a
 * new engine and wraps the named export in a JDK proxy. A call through ScriptImplement closes that
 * engine.
 */
package kd.sdk.kingscript.mixture;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.lib.ScriptPathFormat;
import kd.sdk.kingscript.types.ScriptValue;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.dynamic.DynamicType;

public final class ScriptImplementFactory {
    /**
     * The key is the formatted path, then '#', then the sorted interface list, so the same set
     * given in any order or with duplicates maps to one generated class.
     */
    private static final Map<String, Class<?>> keyedClassMap = new ConcurrentHashMap<>();
    /**
     * Read by newInstance to find the script that a generated interface belongs to.
     */
    private static final Map<Class<?>, String> classScriptPathMap = new ConcurrentHashMap<>();
    private static final AtomicInteger clsSeq = new AtomicInteger();

    /**
     * 创建一个实现了 ScriptImplement 和 interfaces 类型的接口，按脚本路径和接口组合缓存
     *
     * @param scriptPath 源文件路径
     * @param interfaces 定义的接口类型
     * @return 生成的接口类型
     */
    public static Class<?> defineInterface(String scriptPath, Class<?>... interfaces) {
        scriptPath = ScriptPathFormat.format(scriptPath, null);
        Set<Class<?>> set = new HashSet<>(Arrays.asList(interfaces));
        set.add(ScriptImplement.class);
        List<Class<?>> classes = new ArrayList<>(set);
        // Sorting by class name makes the key independent of order; for example, interfaces B then
        // A give the same key as A then B.
        Collections.sort(classes, Comparator.comparing(Class::getName));
        String key = scriptPath + '#' + classes;
        final Class<?> cls = keyedClassMap.get(key);
        if (cls != null) {
            return cls;
        }
        // computeIfAbsent on a ConcurrentHashMap runs the generator at most once per key, even if
        // two threads miss the fast lookup together; the counter keeps generated names distinct.
        Class<?> definedCls = keyedClassMap.computeIfAbsent(key, k -> {
            String suffix = "kd.bos.kingscript.mixture.ScriptImplement_" + clsSeq.incrementAndGet();
            return genInterface(suffix, classes.toArray(new Class[classes.size()]));
        });
        classScriptPathMap.put(definedCls, scriptPath);
        return definedCls;
    }

    /**
     * 用于创建一个 已定义类型的脚本实现对象，且其一定实现了 ScriptImplement 接口
     *
     * @param definedInterfaceCls   通过 defineInterface 创建的接口类型
     * @param exportName            脚本中的export名称
     * @param autoDebugEngineCreator 脚本引擎创建回调
     * @return T 对象
     */
    public static <T> T newInstance(Class<T> definedInterfaceCls, String exportName, Function<String, KingScriptEngine> autoDebugEngineCreator) {
        String scriptPath = classScriptPathMap.get(definedInterfaceCls);
        // Constructing the proxy evaluates the script at once, and the export is then read by the
        // name given here.
        ScriptImplementMixtureProxy proxy = new ScriptImplementMixtureProxy(scriptPath, autoDebugEngineCreator) {
            @Override
            protected ScriptValue getMixture() {
                return engine.getBindings().getExport().getMember(exportName);
            }
        };
        return (T) Proxy.newProxyInstance(definedInterfaceCls.getClassLoader(), new Class[]{definedInterfaceCls, ScriptImplement.class}, proxy);
    }


    public static void destroyInstance(Object scriptImplObject) {
        if (scriptImplObject instanceof ScriptImplement) {
            ((ScriptImplement) scriptImplObject).__closeScriptEngine();
        }
    }

    public static boolean isScriptImplement(Class<?> cls) {
        return ScriptImplement.class.isAssignableFrom(cls);
    }

    private static Class<?> genInterface(String name, Class<?>... interfaces) {
        try {
            DynamicType.Builder<?> bb = new ByteBuddy().makeInterface(interfaces).name(name);
            // The class is loaded into the calling thread's context class loader.
            Class<?> ret = bb.make().load(Thread.currentThread().getContextClassLoader()).getLoaded();
            return ret;
        } catch (Exception e) {
            throw ScriptException.wrap(e);
        }
    }

    private static abstract class ScriptImplementMixtureProxy extends MixtureProxy implements ScriptImplement {
        protected ScriptImplementMixtureProxy(String scriptPath, Function<String, KingScriptEngine> autoDebugEngineCreator) {
            super(scriptPath, autoDebugEngineCreator);
        }

        @Override
        protected Object call(String name, Object[] args) throws Throwable {
            // Handled before super.call, so closing neither enters the engine nor looks for a
            // script member of that name.
            if (name.equals("__closeScriptEngine")) {
                __closeScriptEngine();
                return null;
            }
            return super.call(name, args);
        }

        @Override
        public void __closeScriptEngine() {
            closeEngine();
        }
    }
}
