/*
 * Per-engine state around one polyglot Context: a lock shared by its users, string-keyed runtime
 * attributes, and the last execution event, from which the source text of the current statement is
 * read. get() finds the instance of the engine entered on the current thread.
 */
package kd.sdk.kingscript.engine;

import com.oracle.truffle.host.HostLanguageService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import kd.sdk.kingscript.lib.ByteSeekableByteChannel;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.management.ExecutionEvent;

/**
 * 一个引擎的脚本上下文: polyglot 上下文、执行锁、最近执行的语句和运行时属性
 */
public final class KingScriptContext {

    private final Context context;
    /**
     * Handed out as is by getLock, so all callers lock the same instance.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * ConcurrentHashMap rejects null keys and values, so setRuntimeAttr with a null key or value
     * throws NullPointerException.
     */
    private final Map<String, Object> runtimeAttrs = new ConcurrentHashMap<>();
    private Object hostContext;
    private HostLanguageService hostLanguageService;
    /**
     * Volatile, so that getExecutionStatement on another thread sees the latest event.
     */
    private volatile ExecutionEvent executionEvent;
    private ByteSeekableByteChannel lastLoaded;

    private KingScriptContext(Context context) {
        this.context = context;
    }

    static KingScriptContext create(Context context) {
        return new KingScriptContext(context);
    }

    /**
     * The context of the engine entered on this thread, or null.
     */
    public static KingScriptContext get() {
        KingScriptEngineImpl engine = KingScriptEngineImpl.getCurrentEngineImpl();
        return engine == null ? null : engine.getKingScriptContext();
    }

    public Context getContext() {
        return context;
    }

    public ReentrantLock getLock() {
        return lock;
    }

    void setHostContext(Object hostContext) {
        this.hostContext = hostContext;
    }

    void setHostLanguageService(HostLanguageService hostLanguageService) {
        this.hostLanguageService = hostLanguageService;
    }

    void setExecutionEvent(ExecutionEvent executionEvent) {
        this.executionEvent = executionEvent;
    }

    /**
     * Source text of the expression entered last, or null.
     */
    public String getExecutionStatement() {
        // Read once into a local, so the null checks and the read use the same event even if it is
        // replaced meanwhile.
        ExecutionEvent event = executionEvent;
        return event == null || event.getLocation() == null ? null : String.valueOf(event.getLocation().getCharacters());
    }

    public void setRuntimeAttr(String key, Object value) {
        runtimeAttrs.put(key, value);
    }

    public Object removeRuntimeAttr(String key) {
        return runtimeAttrs.remove(key);
    }

    public void setLastLoaded(ByteSeekableByteChannel lastLoaded) {
        this.lastLoaded = lastLoaded;
    }
}
