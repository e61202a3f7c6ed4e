/*
 * Builds GraalJS script engines on top of either one shared polyglot Engine or a per-port debug
 * Engine with inspector options. Each script engine gets the same global bindings map, and the
 * host access is built once from the SDK rules plus type mappings. refCountMap counts the script
 * engines per Engine: createEngine raises the count, and onClosed lowers it and closes an Engine
 * that is no longer current. Debug Engines stay open until more than ten are cached.
 * resetSharedEngine swaps in a fresh shared Engine without breaking script engines still using the
 * old one.
 */
package kd.sdk.kingscript.engine;

import com.oracle.truffle.js.scriptengine.GraalJSScriptEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.script.ScriptContext;
import javax.script.SimpleBindings;

import kd.sdk.kingscript.log.Logs;
import kd.sdk.kingscript.types.mapping.TypeMappings;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Engine;
import org.graalvm.polyglot.HostAccess;

/**
 * 引擎工厂
 *
 */
final class InternalEngineFactory {

    /**
     * The synchronized map is installed as GLOBAL_SCOPE in every script engine, so global values
     * are visible across all of them.
     */
    private final static SimpleBindings globalBinding;
    private final static int KEEP_MAX_DEBUG_SHARED_ENGINE = 10; // 最大保留多少个调试引擎

    /**
     * 共享引擎
     */
    private volatile static Engine sharedEngine;
    /**
     * Keyed by the debug port as a string.
     */
    private static Map<String, Engine> debugSharedEngineMap = new ConcurrentHashMap<>(KEEP_MAX_DEBUG_SHARED_ENGINE);

    /**
     * Number of open script engines per Engine; both reset and onClosed change it only under its
     * monitor.
     */
    private static Map<Engine, AtomicInteger> refCountMap = new ConcurrentHashMap<>();

    static {
        globalBinding = new SimpleBindings(Collections.synchronizedMap(new HashMap<>()));
        resetSharedEngine();
    }

    /**
     * The replaced engine is closed here only if it has no references. Otherwise, once its count
     * reaches zero, onClosed closes it because it is no longer sharedEngine.
     */
    private static void resetSharedEngine() {
        Engine oldEngine = sharedEngine;
        sharedEngine = Engine.newBuilder()
                .allowExperimentalOptions(true)
                .build();
        synchronized (refCountMap) {
            refCountMap.put(sharedEngine, new AtomicInteger());
            if (oldEngine != null) {
                AtomicInteger oldCount = refCountMap.get(oldEngine);
                if (oldCount != null && oldCount.get() == 0) {
                    oldEngine.close();
                    refCountMap.remove(oldEngine);
                }
            }
        }
    }

    /**
     * Script engines created earlier keep the previous Engine; only later createSharedEngine calls
     * use the new one.
     */
    static void clearEngineCache() {
        resetSharedEngine();
    }

    static HostAccess getSharedHostAccess() {
        return sharedHostAccess;
    }

    static void onClosed(Engine engine) {
        synchronized (refCountMap) {
            AtomicInteger refCount = refCountMap.get(engine);
            int count = refCount.decrementAndGet();
            // An Engine that is still the current shared one stays open at zero references for
            // reuse.
            if (count == 0 && engine != sharedEngine) {
                if (debugSharedEngineMap.containsValue(engine)) {
                    // 调试引擎超过保留上限时才关闭
                    if (debugSharedEngineMap.size() > KEEP_MAX_DEBUG_SHARED_ENGINE) {
                        synchronized (debugSharedEngineMap) {
                            if (debugSharedEngineMap.size() > KEEP_MAX_DEBUG_SHARED_ENGINE) {
                                // The key is found by identity over a copy of the key set, so the
                                // entry can be removed inside the loop.
                                for (String key : new ArrayList<>(debugSharedEngineMap.keySet())) {
                                    if (debugSharedEngineMap.get(key) == engine) {
                                        engine.close();
                                        debugSharedEngineMap.remove(key);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    engine.close();
                    refCountMap.remove(engine);
                }
            }
        }
    }

    /**
     * This static initializer follows the first one in textual order, so the host access is built
     * after the shared Engine.
     */
    private static HostAccess sharedHostAccess;

    static {
        HostAccess.Builder accessBuilder = HostAccess.newBuilder(SdkHostAccess.SDK);
        TypeMappings.setup(accessBuilder);
        sharedHostAccess = accessBuilder.build();
    }

    public static GraalJSScriptEngine createSharedEngine(Context.Builder ctxBuilder) {
        return createEngine(sharedEngine, ctxBuilder);
    }

    public static GraalJSScriptEngine createDebugEngine(Context.Builder ctxBuilder, ScriptOptions options) {
        Engine.Builder engineBuilder = Engine.newBuilder();
        // All debug scripts on the same port share one Engine, and its inspector options are fixed
        // when it is first built.
        String optionKey = String.valueOf(options.getDebugOptions().getPort());
        Engine debugEngine = debugSharedEngineMap.get(optionKey);
        // A plain get serves the common case; computeIfAbsent guarantees that a single Engine is
        // built per port under concurrent calls.
        if (debugEngine == null) {
            debugEngine = debugSharedEngineMap.computeIfAbsent(optionKey, k -> {
                boolean secure = false;
                String inspect = "localhost:" + options.getDebugOptions().getPort();
                // A random path gives each debug Engine its own inspector URL.
                String path = "/cosmic/kingscript/" + UUID.randomUUID().toString().replace("-", "");
                engineBuilder.option("inspect", inspect); //端口
                engineBuilder.option("inspect.Secure", String.valueOf(secure)); //关闭ssl
                engineBuilder.option("inspect.Suspend", "false"); //不阻塞模式
                engineBuilder.option("inspect.WaitAttached", "false"); //立刻开始
                engineBuilder.option("inspect.Path", path);
                Logs.getLogger().info("Debug KingScript: " + "chrome://inspect");
                return engineBuilder.allowExperimentalOptions(true).build();
            });
        }
        return createEngine(debugEngine, ctxBuilder);
    }

    /**
     * Joins the ws or wss scheme parameter with the host:port and the inspector path.
     */
    private static String getDevtoolsAddress(boolean secure, String inspect, String path) {
        return "devtools://devtools/bundled/js_app.html?"
                + (secure ? "wss" : "ws")
                + "="
                + inspect
                + path;
    }

    private static GraalJSScriptEngine createEngine(Engine engine, Context.Builder ctxBuilder) {
        GraalJSScriptEngine scriptEngine = GraalJSScriptEngine.create(engine,
                ctxBuilder);
        scriptEngine.setBindings(globalBinding, ScriptContext.GLOBAL_SCOPE);
        // computeIfAbsent counts Engines even if they were never registered by a reset; each
        // created script engine must later lead to one onClosed call.
        AtomicInteger refCount = refCountMap.computeIfAbsent(engine, k -> new AtomicInteger());
        refCount.incrementAndGet();
        return scriptEngine;
    }

}
