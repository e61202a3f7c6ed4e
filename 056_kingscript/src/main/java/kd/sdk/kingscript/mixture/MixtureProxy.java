/*
 * Backs a dynamic proxy with an object obtained from a script, routing each interface call to the
 * script member of the same name. The constructor creates an engine through the supplied callback,
 * evaluates the script and asks the subclass for the object through getMixture, closing the engine
 * if any step fails. Each call then runs under a timeout checker and between engine enter and
 * leave. The engine is closed after a call when the invoked method declares the KingScriptEngine
 * resource for release.
 */
package kd.sdk.kingscript.mixture;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.Function;

import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.lib.store.cache.ThreadStoreCache;
import kd.sdk.kingscript.log.Logs;
import kd.sdk.kingscript.timeout.TimeoutChecker;
import kd.sdk.kingscript.types.ScriptValue;
import kd.sdk.lifecycle.ReleaseResourceUtil;

import org.slf4j.Logger;

/**
 * mixture 代理基类：
 * 1.在构造器中创建引擎并执行脚本，取得 mixture
 * 2.在invoke中调用 mixture 的成员，并在方法声明需要释放引擎资源时关闭引擎
 */
public abstract class MixtureProxy implements InvocationHandler {

    /**
     * Read only in the constructor, so changing it affects proxies created afterwards, not
     * existing ones.
     */
    private static boolean configDebug = false;
    public static final String RESOURCE_NAME_KINGSCRIPTENGINE = "KingScriptEngine";
    protected static final Logger logger = Logs.getLogger();
    protected final String scriptPath;
    protected KingScriptEngine engine;
    protected ScriptValue mixture;
    private final Function<String, KingScriptEngine> autoDebugEngineCreator;

    /**
     * 由外部配置，外部可以随时开关或调整debug模式
     *
     * @param debug 是否开启debug
     */
    public static void setConfigDebug(boolean debug) {
        MixtureProxy.configDebug = debug;
    }

    /**
     * @param scriptPath               脚本路径
     * @param autoDebugEngineCreator   脚本引擎创建回调，参数为scriptPath
     */
    protected MixtureProxy(String scriptPath, Function<String, KingScriptEngine> autoDebugEngineCreator) {
        this.scriptPath = scriptPath;
        this.autoDebugEngineCreator = autoDebugEngineCreator;
        // The thread store cache stays open for the whole setup, including engine creation, and is
        // closed before the constructor returns or throws.
        try (ThreadStoreCache ignoredTsc = ThreadStoreCache.create()) {
            engine = autoDebugEngineCreator.apply(scriptPath);
            try {
                engine.enter();
                try {
                    // In debug mode the script is evaluated by path; otherwise it is evaluated as
                    // a library.
                    if (configDebug) {
                        engine.evalPath(scriptPath);
                    } else {
                        engine.evalLib(scriptPath);
                    }
                    mixture = getMixture();
                    onInitialized();
                } finally {
                    engine.leave();
                }
            } catch (Throwable e) {
                // Catches Throwable, so even an Error closes the half-initialised engine before it
                // propagates.
                closeEngine();
                throw e;
            }
        }
    }

    protected void initialize(KingScriptEngine engine) {
    }

    /**
     * 在 mixture 获取完成后调用
     */
    protected void onInitialized() {
    }

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            // A checker already bound to this thread is checked and reused; otherwise a Java-call
            // checker is set up and closed when the call returns.
            TimeoutChecker existingTC = TimeoutChecker.get();
            if (existingTC != null) {
                existingTC.check();
                //已有超时检查时直接调用，无需再次 setupJavaCall
                return call(method.getName(), args);
            }
            try (TimeoutChecker tc = TimeoutChecker.setupJavaCall()) {
                return call(method.getName(), args);
            }
        } catch (Throwable e) {
            throw ScriptException.asRuntime(e);
        } finally {
            // Runs after both success and failure, so a method whose declared resources include
            // the engine name closes the engine even when the script call throws.
            if (engine != null && ReleaseResourceUtil.getResources(method).contains(RESOURCE_NAME_KINGSCRIPTENGINE)) {
                closeEngine();
            }
        }
    }

    protected Object call(String name, Object[] args) throws Throwable {
        if (logger.isInfoEnabled()) {
            logger.info(engine + "[" + scriptPath + "]调用: " + name + " " + (args == null ? "[]" : Arrays.toString(args)));
        }
        if (engine != null) {
            engine.enter();
        }
        try {
            switch (name) {
                // hashCode and toString with no arguments are answered by the script object itself
                // instead of being looked up as script members.
                case "hashCode":
                    if (args == null || args.length == 0) {
                        return mixture.hashCode();
                    }
                    break;
                case "toString":
                    if (args == null || args.length == 0) {
                        return mixture.toString();
                    }
                    break;
            }
            return doCall(name, args);
        } catch (Throwable ex) {
            logger.error("MixtureProxy call " + name + " error.", ex);
            throw ex;
        } finally {
            if (engine != null) {
                engine.leave();
            }
        }
    }


    protected Object doCall(String name, Object[] args) throws Throwable {
        ScriptValue member = mixture.getMember(name);
        ScriptValue ret = member.execute(args);
        // A null script result stays null; any other result is converted to its Java form.
        return ret == null ? null : ret.asJavaObject();
    }

    protected final void closeEngine() {
        if (engine != null) {
            // Setting the field to null makes repeated calls harmless and is what isEngineClosed
            // reports.
            engine.close();
            engine = null;
        }
    }

    protected boolean isEngineClosed() {
        return this.engine == null;
    }

    abstract protected ScriptValue getMixture();

    Class<?>[] getInterfaces() {
        return InterfacesCache.getAllInterfaces(this.mixture.asJavaObject().getClass());
    }

    boolean isTypeOf(Class<?> typeCls) {
        Object obj = this.mixture.asJavaObject();
        return typeCls.isAssignableFrom(obj.getClass());
    }

}
