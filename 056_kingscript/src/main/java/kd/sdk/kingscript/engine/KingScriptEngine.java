/*
 * Declares the script engine API that wraps a GraalJS engine: creation, entering and leaving,
 * loading and evaluating scripts and libraries, TypeScript-to-JavaScript conversion, listing
 * module types and exports, listeners, and closing. The static factories delegate to
 * KingScriptEngineImpl.
 */
package kd.sdk.kingscript.engine;

import java.util.List;

import kd.sdk.kingscript.engine.bindings.ScriptBindings;
import kd.sdk.kingscript.listener.EngineListener;

/**
 * 封装一个 GraalJSScriptEngine， 优化JVM调用JS交互细节
 *
 */
public interface KingScriptEngine extends AutoCloseable {

    static KingScriptEngine create() {
        return KingScriptEngineImpl.create();
    }

    static KingScriptEngine create(ScriptInitializer initializer) {
        return KingScriptEngineImpl.create(initializer);
    }

    static KingScriptEngine getCurrent() {
        KingScriptEngineImpl impl = KingScriptEngineImpl.getCurrentEngineImpl();
        // Returns the current implementation's top wrapper when there is one, otherwise the
        // implementation itself, which is null when no engine is current.
        return impl != null && impl.getTopWrapper() != null ? impl.getTopWrapper() : impl;
    }

    void enter();

    void leave();

    /**
     * 获取当前脚本绑定环境
     */
    ScriptBindings getBindings();

    /**
     * 加载内部脚本库
     *
     * @param libPath 内部库路径
     */
    String load(String libPath);

    String ts2js(String ts);

    Object evalJavaScript(String js);

    Object eval(String json);

    Object evalPath(String path);

    Object evalLib(String libPath);

    List<String> listModuleTypes(String... modules);

    /**
     * 列出模块导出的对象
     */
    ModuleExports listModuleExports(String... modules);

    void addListener(EngineListener listener);

    void removeListener(EngineListener listener);

    List<EngineListener> getListeners();

    boolean isClosed();

    boolean isDebuggable();

    /**
     * Redeclared without a throws clause, so try-with-resources blocks need not catch Exception.
     */
    @Override
    void close();
}
