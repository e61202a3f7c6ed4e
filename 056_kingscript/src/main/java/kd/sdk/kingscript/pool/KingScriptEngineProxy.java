/*
 * Wraps one pooled engine for the time it is borrowed and forwards most calls to it. After each
 * transpile or eval call it records the access time, even if the call threw, and the pool uses
 * that time to trim and recreate engines. Closing hands the engine back to its pool once, and
 * forceClose also marks it for replacement.
 */
package kd.sdk.kingscript.pool;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.engine.KingScriptEngineImpl;
import kd.sdk.kingscript.engine.ModuleExports;
import kd.sdk.kingscript.engine.bindings.ScriptBindings;
import kd.sdk.kingscript.listener.EngineListener;

/**
 * 脚本引擎代理
 *
 */
public final class KingScriptEngineProxy implements KingScriptEngine {

    private final KingScriptEngine engine;
    private final KingScriptEnginePool pool;
    private long lastAccessTime;
    private boolean forceClose;
    /**
     * Becomes true on the first close; the pool wraps a released engine in a new proxy, so this
     * flag never goes back to false.
     */
    private AtomicBoolean closed = new AtomicBoolean();

    public KingScriptEngineProxy(KingScriptEngineImpl engine, KingScriptEnginePool pool) {
        this.engine = engine;
        this.pool = pool;
        // Starts at creation time, so an engine that has never run code is aged from when its
        // proxy was built.
        this.lastAccessTime = System.currentTimeMillis();
        // Registers this proxy as the engine's outermost wrapper, and each new proxy the pool
        // creates for the same engine replaces the previous one.
        engine.setTopWrapper(this);
    }

    public KingScriptEngine getEngine() {
        return engine;
    }

    // for clean of engine pool
    public long getLastAccessTime() {
        return lastAccessTime;
    }

    @Override
    public void enter() {
        engine.enter();
    }

    @Override
    public void leave() {
        engine.leave();
    }

    @Override
    public ScriptBindings getBindings() {
        return engine.getBindings();
    }

    @Override
    public String load(String scriptPath) {
        return engine.load(scriptPath);
    }

    @Override
    public String ts2js(String ts) {
        try {
            return engine.ts2js(ts);
        } finally {
            // Updated in finally, so a failed call still counts as access and keeps the engine
            // from being seen as idle.
            updateAccessTime();
        }
    }

    @Override
    public Object eval(String ts) {
        try {
            return engine.eval(ts);
        } finally {
            updateAccessTime();
        }
    }

    @Override
    public Object evalJavaScript(String js) {
        try {
            return engine.evalJavaScript(js);
        } finally {
            updateAccessTime();
        }
    }

    @Override
    public Object evalPath(String scriptPath) {
        try {
            return engine.evalPath(scriptPath);
        } finally {
            updateAccessTime();
        }
    }

    @Override
    public Object evalLib(String libPath) {
        try {
            return engine.evalLib(libPath);
        } finally {
            updateAccessTime();
        }
    }

    @Override
    public List<String> listModuleTypes(String... modules) {
        return engine.listModuleTypes(modules);
    }

    @Override
    public ModuleExports listModuleExports(String... modules) {
        return engine.listModuleExports(modules);
    }

    @Override
    public void addListener(EngineListener el) {
        engine.addListener(el);
    }

    @Override
    public void removeListener(EngineListener el) {
        engine.removeListener(el);
    }

    @Override
    public List<EngineListener> getListeners() {
        return engine.getListeners();
    }

    @Override
    public boolean isClosed() {
        return closed.get();
    }

    @Override
    public void close() {
        // Only the first close releases the engine; later calls do nothing, so an engine cannot go
        // back to the pool twice.
        if (closed.compareAndSet(false, true)) {
            pool.release(this);
        }
    }

    public void forceClose() {
        // Set before close, so release sees it through shouldRecreate and closes the engine
        // instead of reusing it, but only when the pool's autoRecreate is on.
        forceClose = true;
        close();
    }

    public boolean isForceClose() {
        return forceClose;
    }

    @Override
    public boolean isDebuggable() {
        return engine.isDebuggable();
    }

    private void updateAccessTime() {
        lastAccessTime = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return engine.toString();
    }
}
