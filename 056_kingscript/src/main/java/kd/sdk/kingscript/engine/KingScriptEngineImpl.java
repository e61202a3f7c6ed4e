/*
 * Wraps a GraalJS script engine and its polyglot context as one script engine that transpiles
 * TypeScript with Babel, loads modules through a custom file system, and runs code under a lock
 * with checked enter/leave nesting. The private constructor builds the options, the transpiler
 * supplier, a mixed script store and file system, the context and bindings, and registers the
 * realm in a static map. It then runs the initialization scripts between an enter and a leave, and
 * finally attaches an execution listener and an optional timeout interrupter. eval,
 * evalJavaScript, evalPath and evalLib all end in doEval, which locks, enters, builds a Source
 * prefixed with the pre-add script, evaluates it, stores the result as the bindings' export and
 * returns it converted to Java. close() runs its body once, through an atomic flag, and methods
 * that touch the context or the store check that flag first.
 */
package kd.sdk.kingscript.engine;

import com.oracle.truffle.host.HostLanguageService;
import com.oracle.truffle.js.lang.JavaScriptLanguage;
import com.oracle.truffle.js.runtime.JSRealm;
import com.oracle.truffle.js.scriptengine.GraalJSScriptEngine;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import kd.sdk.kingscript.debug.DebugThreadLocalRestorerWrapper;
import kd.sdk.kingscript.engine.bindings.ScriptBindings;
import kd.sdk.kingscript.engine.bindings.ScriptBindingsImpl;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.exception.ScriptSecurityException;
import kd.sdk.kingscript.global.GlobalObject;
import kd.sdk.kingscript.lib.ByteSeekableByteChannel;
import kd.sdk.kingscript.lib.LibFileSystem;
import kd.sdk.kingscript.lib.store.ScriptMixedStore;
import kd.sdk.kingscript.lib.store.ScriptStore;
import kd.sdk.kingscript.lib.store.cache.ThreadStoreCache;
import kd.sdk.kingscript.listener.EngineListener;
import kd.sdk.kingscript.log.Logs;
import kd.sdk.kingscript.performance.Collector;
import kd.sdk.kingscript.performance.Cost;
import kd.sdk.kingscript.performance.EngineCostType;
import kd.sdk.kingscript.pool.KingScriptEnginePool;
import kd.sdk.kingscript.security.IgnoreSecurityCheck;
import kd.sdk.kingscript.security.SecurityController;
import kd.sdk.kingscript.test.ScriptAssert;
import kd.sdk.kingscript.timeout.service.TimeoutInterrupter;
import kd.sdk.kingscript.transpiler.BabelTranspiler;
import kd.sdk.kingscript.transpiler.ScriptFeature;
import kd.sdk.kingscript.transpiler.TransResult;
import kd.sdk.kingscript.types.ScriptValueImpl;
import kd.sdk.kingscript.types.Types;
import kd.sdk.kingscript.types.function.Handler0;
import kd.sdk.kingscript.util.FileUtil;
import kd.sdk.kingscript.util.ThreadCollector;
import kd.sdk.kingscript.util.ThreadCollectorMaps;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Source;
import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.management.ExecutionListener;
import org.slf4j.Logger;

public class KingScriptEngineImpl implements KingScriptEngine {
    /**
     * Shared by all engines so that each engine gets a distinct name such as "ScriptEngine-1" or
     * "ScriptEngine-2", used in logs, cost records and the timeout interrupter.
     */
    private static final AtomicInteger engineNameSeq = new AtomicInteger();
    private static final Logger logger;

    static {
        logger = Logs.getLogger();
    }

    /**
     * Shared by all engines; it numbers default "eval-N" source names and the per-run suffix that
     * evalPath adds to non-library sources.
     */
    private static final AtomicInteger evalSeq = new AtomicInteger();
    // Realm to engine, kept here as stock GraalJS has no engine slot on the realm.
    private static final Map<JSRealm, KingScriptEngineImpl> realmEngines = new ConcurrentHashMap<>();

    /**
     * Finds the engine whose realm is current on the calling thread. It returns null when no
     * context is entered (the caught exception) or when the realm is not in the map, for example
     * after close() has removed it.
     */
    public static KingScriptEngineImpl getCurrentEngineImpl() {
        try {
            // Stock GraalJS fails, rather than giving no realm, when no context is entered here.
            Context.getCurrent();
            JSRealm currentJSRealm = JavaScriptLanguage.getCurrentJSRealm();
            return (currentJSRealm == null ? null : realmEngines.get(currentJSRealm));
        } catch (AssertionError | IllegalStateException ex) {
            return null;
        }
    }

    /**
     * Uses the default options, an internal transpiler and no pool.
     */
    static KingScriptEngineImpl create() {
        return new KingScriptEngineImpl(null, null, null, null);
    }

    /**
     * The initializer receives the default options before the engine stores them, so it can adjust
     * them.
     */
    static KingScriptEngineImpl create(ScriptInitializer initializer) {
        return new KingScriptEngineImpl(initializer, null, null, null);
    }

    /**
     * With a non-null supplier, every transpile borrows a shared transpiler and closes (returns)
     * it after use.
     */
    public static KingScriptEngineImpl create(ScriptOptions options, Supplier<BabelTranspiler> sharedTranspilerSupplier, KingScriptEnginePool pool) {
        return new KingScriptEngineImpl(null, options, sharedTranspilerSupplier, pool);
    }

    /**
     * Holds the thread that last constructed or entered the engine, and null after close; it is
     * atomic so other threads can read it.
     */
    private final AtomicReference<Thread> ownThread = new AtomicReference<>();

    private final boolean logEnabled;
    private final String name;
    /**
     * Stays empty while the initialization scripts run, so they are evaluated without a prefix. It
     * is loaded at the end of initEngineAll, and wrapJS prepends it to every later source.
     */
    private String preAddScript = "";

    private final GraalJSScriptEngine scriptEngine;

    private final Context context;

    private final ScriptBindingsImpl allBindings;
    private ExecutionListener executionListener;

    private final Supplier<BabelTranspiler> transpilerSupplier;
    private final boolean useSharedTranspiler;
    // 未提供共享转译器时使用的内部转译器
    private BabelTranspiler internalTranspiler;

    private final KingScriptContext kingScriptContext;

    private final ScriptOptions options;

    private final LibFileSystem libFileSystem;

    /**
     * A plain LinkedList; fireOnClosed iterates a copy when there is more than one listener.
     */
    private final List<EngineListener> listeners = new LinkedList<>();

    private final AtomicBoolean closed = new AtomicBoolean();

    private TimeoutInterrupter timeoutInterrupter;
    private final boolean enableTimeout;
    private final boolean debug;
    private final DebugThreadLocalRestorerWrapper debugThreadLocalRestorer;
    private final JSRealm jsRealm;

    /**
     * Stack of checks with one entry per enter(). leave() pops the last entry and runs it, so
     * calls must nest last-in-first-out on the same thread.
     */
    private final LinkedList<Handler0> leaveCallList = new LinkedList<>();

    private KingScriptEngine topWrapper;
    
    private final KingScriptEnginePool pool;

    // sharedTranspilerSupplier 为 null 时，使用内部转译器
    // options 为 null 时，使用默认 options
    private KingScriptEngineImpl(ScriptInitializer initializer, ScriptOptions options, Supplier<BabelTranspiler> sharedTranspilerSupplier, KingScriptEnginePool pool) {
        this.pool = pool;
        name = "ScriptEngine-" + engineNameSeq.incrementAndGet();
        // The constructing thread owns the engine until a later enter() records another thread.
        setOwnThread(Thread.currentThread());

        // Defaults are filled in before the initializer runs, so the initializer never receives
        // null.
        if (options == null) {
            options = ScriptOptions.createDefault();
        }
        this.logEnabled = options.isLogEnabled();
        this.debug = options.getDebugOptions().isEnabled();
        // A restorer wrapper exists only when debugging is enabled and a restorer is configured;
        // otherwise the getter returns null.
        this.debugThreadLocalRestorer = debug && options.getDebugOptions().getThreadLocalRestorer() != null ?
                new DebugThreadLocalRestorerWrapper<>(options.getDebugOptions().getThreadLocalRestorer()) : null;

        // The whole initialization is timed as one engine_init cost, which is logged, and warned
        // about if slow, when the try block closes.
        try (Cost cost = Collector.cost(EngineCostType.engine_init.name(), name).logOnClose().warnOnClose()) {
            if (this.logEnabled) {
                logger.info("init " + name);
            }

            if (initializer != null) {
                initializer.initialize(options);
            }
            // Assigned after the initializer, so the transpiler lambda, which reads this.options
            // lazily, sees the final options.
            this.options = options;

            this.transpilerSupplier = sharedTranspilerSupplier == null ?
                    () -> {
                        if (internalTranspiler == null) {
                            internalTranspiler = BabelTranspiler.create(this.options);
                        }
                        return internalTranspiler;
                    }
                    : sharedTranspilerSupplier;
            this.useSharedTranspiler = sharedTranspilerSupplier != null;

            // Whether or not a store is configured, it is wrapped in a ScriptMixedStore; the cast
            // two lines below depends on that wrapping.
            ScriptStore scriptStore = options.getScriptStore();
            if (scriptStore == null) {
                scriptStore = ScriptMixedStore.wrap(ScriptStore.create());
            } else {
                scriptStore = ScriptMixedStore.wrap(scriptStore);
            }
            // The file system transpiles TypeScript modules through ts2js with their script path,
            // so module loads get the same security checks and cost records as direct evaluation.
            this.libFileSystem = new LibFileSystem((ts, scriptPath) -> ts2js(ts, scriptPath), options.getLibModules(), scriptStore, debug);
            ((ScriptMixedStore) scriptStore).setLibFileSystem(libFileSystem);

            // The HostContext and HostLanguageService lookups happen inside this block, while a
            // thread collector is open on the thread that creates the context.
            try (ThreadCollector<Map<String, Object>> tc = ThreadCollector.create()) {
                Context.Builder ctxBuilder = ContextBuilder.createExecutorContextBuilder(this.options, libFileSystem);
                // Debug mode builds a dedicated debug engine; otherwise the context is created on
                // the shared engine.
                if (debug) {
                    scriptEngine = InternalEngineFactory.createDebugEngine(ctxBuilder, options);
                } else {
                    scriptEngine = InternalEngineFactory.createSharedEngine(ctxBuilder);
                }

                context = scriptEngine.getPolyglotContext();

                kingScriptContext = KingScriptContext.create(context);
                kingScriptContext.setHostContext(ThreadCollectorMaps.getIfHasThreadCollector("HostContext"));
                kingScriptContext.setHostLanguageService((HostLanguageService) ThreadCollectorMaps.getIfHasThreadCollector("HostLanguageService"));

                allBindings = new ScriptBindingsImpl(scriptEngine);
            }
            // The realm is registered before initialization, so code run by initEngineAll can
            // already resolve this engine through getCurrentEngineImpl.
            jsRealm = JavaScriptLanguage.getJSRealm(context);
            realmEngines.put(jsRealm, this);

            GlobalObject.setupInterop(jsRealm, options);
            // Initialization runs at nesting level 0; the leave in the finally block pops that
            // same entry even if initialization throws.
            enter();
            // Both the store cache and the security bypass are scoped to initialization only, and
            // any failure is rethrown as "init engine error".
            try (ThreadStoreCache tsc = ThreadStoreCache.create(); IgnoreSecurityCheck isc = IgnoreSecurityCheck.setup()) {
                initEngineAll();
            } catch (Throwable ex2) {
                throw new ScriptException("init engine error", ex2);
            } finally {
                leave();
            }

            // Attached after initialization, so init scripts are not traced; afterwards each
            // expression entry event is stored in kingScriptContext.
            executionListener = ExecutionListener.newBuilder()
                    .onEnter(event -> this.kingScriptContext.setExecutionEvent(event))
                    .expressions(true)
                    .attach(scriptEngine.getPolyglotEngine());

            SecurityController securityController = options.getCachedSecurityController();
            // Decided once at construction: timing is used only when a security controller exists
            // and its evaluation timeout is greater than zero.
            this.enableTimeout = securityController != null && securityController.getScriptEvalTimeout() > 0;
            if (enableTimeout) {
                timeoutInterrupter = TimeoutInterrupter.create(name, context);
            }
        }
    }

    /**
     * 构造时执行引擎初始化脚本。
     */
    private void initEngineAll() throws javax.script.ScriptException {
        // The order matters: the debug notice, assertion setup, the resource init script and the
        // exports shim all run before preAddScript is loaded, so none of them get the prefix.
        // Preheat comes last and gets it.
        String initScriptNamePrefix = "[engine]";
        if (debug) {
            String tipScript = "console.log('" + name + "已启用调试模式...')";
            evalInternal(tipScript, initScriptNamePrefix + "initialize_debug.js");
        }

        ScriptAssert.setup(this);

        String initScript = FileUtil.readResource("/asset/engine/initialize_script.js");
        if (initScript.length() > 0) {
            // The substring after the last '/' gives "initialize_script.js", so the source is
            // named "[engine]initialize_script.js". The appended ";undefined" makes undefined the
            // script's completion value.
            evalInternal(initScript + ";undefined", initScriptNamePrefix + "/asset/engine/initialize_script.js".substring("/asset/engine/initialize_script.js".lastIndexOf('/') + 1));
        }

        // For target versions without ES module support, a global exports object is created when
        // none exists, so transpiled modules can assign to it.
        if (!options.getTranslationOptions().getTargetVersion().isSupportEMS()) {
            String es5Default = "if(typeof exports=='undefined')exports={}";
            evalInternal(es5Default + ";undefined", initScriptNamePrefix + "initialize_exports.js");
        }

        preAddScript = FileUtil.readResource("/asset/engine/pre_add_script.js");

        preheat();
    }

    /**
     * Each configured path goes through evalPath and doEval, nested inside the constructor's
     * enter, so the nesting goes from 1 to 2. The first failure is logged as a warning, skips the
     * remaining paths and does not fail construction.
     */
    private void preheat() {
        if (!options.isPreheat()) {
            return;
        }
        try {
            String[] scriptPaths = options.getPreheatScriptPaths();
            if (scriptPaths != null && scriptPaths.length > 0) {
                for (String scriptPath : scriptPaths) {
                    evalPath(scriptPath);
                }
            }
        } catch (Throwable ex) {
            logger.warn("preheat failed: " + ex.getMessage(), ex);
        }
    }

    public KingScriptEnginePool getPool() {
        return pool;
    }

    public ScriptOptions getOptions() {
        return options;
    }

    public DebugThreadLocalRestorerWrapper getDebugThreadLocalRestorer() {
        return debugThreadLocalRestorer;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Builds an interactive, internal, cached source and evaluates it directly, without the lock
     * or enter(); callers must already have entered the context.
     */
    private Object evalInternal(String js, String name) throws javax.script.ScriptException {
        Source source = buildSource(js, null, true, true, true, name);
        return ContextBuilder.eval(scriptEngine, source, scriptEngine.getContext());
    }

    public LibFileSystem getLibFileSystem() {
        return libFileSystem;
    }

    @Override
    public void enter() {
        // A closed engine refuses enter() before touching the context, so no entry is pushed.
        checkClosed();
        context.enter();

        // The level is the stack size before the push. At leave time the check compares it with
        // the size after the pop; for example, enter A (level 0, size 1), then enter B (level 1,
        // size 2), then leave pops B to size 1, which matches.
        int level = leaveCallList.size();
        JSRealm currentRealm = JSRealm.get(null);
        Thread thread = Thread.currentThread();
        setOwnThread(thread);
        // The realm is switched only when another one is current, and the previous one is put back
        // on leave.
        // Stock GraalJS: context.enter() has already made this realm current.
        if (jsRealm != currentRealm) {
            // When another realm was current at enter time, the check also requires this engine's
            // realm to be current at leave time.
            leaveCallList.addLast(() -> {
                if (level != leaveCallList.size() || thread != Thread.currentThread() || JSRealm.get(null) != jsRealm) {
                    throw new ScriptException("enter-leave调用不匹配！");
                }
            });
        } else {
            leaveCallList.addLast(() -> {
                if (level != leaveCallList.size() || thread != Thread.currentThread()) {
                    throw new ScriptException("enter-leave调用不匹配！");
                }
            });
        }
    }

    @Override
    public void leave() {
        checkClosed();
        doLeave();
    }

    private void doLeave() {
        // On an empty stack LinkedList.removeLast throws NoSuchElementException, so an unmatched
        // leave fails here. A failing check skips context.leave, but its entry has already been
        // removed.
        Handler0 back = leaveCallList.removeLast();
        back.accept();
        context.leave();
    }

    /**
     * Unwinds every pending enter. It does not check the closed flag, so close() can call it after
     * setting that flag.
     */
    public void ensureLeaved() {
        while (!leaveCallList.isEmpty()) {
            doLeave();
        }
    }

    @Override
    public ScriptBindings getBindings() {
        return allBindings;
    }

    /**
     * 返回原始脚本。
     */
    @Override
    public String load(String scriptPath) {
        checkClosed();
        // Returns the stored script text before transpilation; IO failures are wrapped as
        // ScriptException.
        try (ByteSeekableByteChannel bc = libFileSystem.newByteChannel(scriptPath, Collections.emptySet())) {
            return bc.getOriginalScript();
        } catch (IOException ex) {
            throw ScriptException.wrap(ex);
        }
    }

    @Override
    public void addListener(EngineListener el) {
        listeners.add(el);
    }

    @Override
    public void removeListener(EngineListener el) {
        listeners.remove(el);
    }

    @Override
    public List<EngineListener> getListeners() {
        return Collections.unmodifiableList(listeners);
    }

    @Override
    public boolean isClosed() {
        return closed.get();
    }

    @Override
    public boolean isDebuggable() {
        return debug;
    }

    public KingScriptContext getKingScriptContext() {
        return kingScriptContext;
    }

    private void checkClosed() {
        if (closed.get()) {
            throw new ScriptException("Engine has closed.");
        }
    }

    @Override
    public void close() {
        // Only the first call flips the flag and runs the body; later calls do nothing.
        if (closed.compareAndSet(false, true)) {
            if (logEnabled) {
                logger.info("close " + name);
            }
            // A shared transpiler is not closed here because ts2js already returns it after each
            // use.
            if (!useSharedTranspiler && internalTranspiler != null) {
                internalTranspiler.close();
            }
            if (enableTimeout) {
                timeoutInterrupter.destroy();
            }
            if (executionListener != null) {
                executionListener.close();
                executionListener = null;
            }
            // Runs after the flag is set, which works because doLeave skips checkClosed.
            ensureLeaved();
            InternalEngineFactory.onClosed(scriptEngine.getPolyglotEngine());
            realmEngines.remove(jsRealm);

            // Listeners are notified last, when isClosed() already returns true, and before the
            // owning thread is cleared.
            fireOnClosed(this);
            setOwnThread(null);
        }
    }

    /**
     * With one listener it calls it directly. With more it iterates a copy, so a listener that
     * removes itself does not disturb the loop. Each listener's exception is logged and does not
     * stop the others.
     */
    public void fireOnClosed(KingScriptEngine engineWrapper) {
        int size = listeners.size();
        if (size > 0) {
            if (size == 1) {
                EngineListener cl = listeners.get(0);
                try {
                    cl.onClosed(engineWrapper);
                } catch (Exception ex) {
                    logger.error("fireOnClosed error: " + cl, ex);
                }
            } else {
                for (EngineListener cl : new ArrayList<>(listeners)) {
                    try {
                        cl.onClosed(engineWrapper);
                    } catch (Exception ex) {
                        logger.error("Engine fireOnClosed error: " + cl, ex);
                    }
                }
            }
        }
    }

    /**
     * Without a given name, interactive sources are called "<shell>" and others "eval-N"; for
     * example, with the counter at 7 and an ES-module target the name is "eval-8.mjs", otherwise
     * "eval-8.js".
     */
    private Source buildSource(String js, String scriptPath, boolean interactive, boolean internal, boolean cached, String defaultName) {
        if (defaultName == null) {
            if (interactive) {
                defaultName = "<shell>";
            } else {
                defaultName = "eval-" + evalSeq.incrementAndGet() + (options.getTranslationOptions().getTargetVersion().isSupportEMS() ? ".mjs" : ".js");
            }
        }
        Source.Builder sb = Source.newBuilder("js", wrapJS(js), defaultName)
                .cached(cached)
                .internal(internal)
                .interactive(interactive);
        if (scriptPath != null) {
            // URI.create throws IllegalArgumentException for a malformed path; that exception is
            // not caught by the IOException handler below.
            sb.uri(URI.create(scriptPath));
        }
        try {
            // Interactive sources are built as literals; build() can throw IOException, which is
            // wrapped as ScriptException.
            return interactive ? sb.buildLiteral() : sb.build();
        } catch (IOException ex) {
            throw ScriptException.wrap(ex);
        }
    }

    private String wrapJS(String js) {
        return preAddScript + js;
    }

    /**
     * 转译TypeScript代码为JavaScript代码。
     */
    @Override
    public String ts2js(String ts) {
        // Transpiles with no script path, so the security messages omit the "in <path>" part.
        checkClosed();
        return ts2js(ts, null);
    }

    /**
     * 转译TypeScript代码为JavaScript代码。
     */
    private String ts2js(String ts, String scriptPath) {
        // The shared transpiler is borrowed and closed after one use; the internal one is reused
        // and stays open until the engine closes. Modules whose version is fixed skip the import
        // and $.type checks.
        try (Cost cost = Collector.cost(EngineCostType.transpiler_trans.name(), scriptPath).logOnClose().warnOnClose()) {
            if (useSharedTranspiler) {
                // 共享转译器用完即关闭（归还）
                try (BabelTranspiler transpiler = this.transpilerSupplier.get()) {
                    TransResult trans = transpiler.trans(ts, debug);
                    if (!ModuleExports.isConstVersionModule(scriptPath)) {
                        // 非固定版本模块才检查import、$.type
                        checkScriptContentSecurity(trans, scriptPath);
                    }
                    return trans.getCode();
                }
            }
            // 非共享时直接使用内部转译器
            TransResult trans = transpilerSupplier.get().trans(ts, debug);
            if (!ModuleExports.isConstVersionModule(scriptPath)) {
                // 非固定版本模块才检查import、$.type
                checkScriptContentSecurity(trans, scriptPath);
            }
            return trans.getCode();
        }
    }

    private void checkScriptContentSecurity(TransResult trans, String scriptPath) {
        SecurityController securityController = options.getCachedSecurityController();
        if (securityController != null) {
            //check constructor type & import
            ScriptFeature scriptFeature = trans.getScriptFeature();
            for (Map.Entry<String, Integer> item : scriptFeature.getImportInternalPath().entrySet()) {
                String importInternalModulePath = item.getKey();
                if (!securityController.allowImportInternal(scriptPath, importInternalModulePath)) {
                    String msg = "Not allow import internal module '" + importInternalModulePath + "'";
                    if (scriptPath != null) {
                        msg += " in " + scriptPath;
                    }
                    msg += " @line " + item.getValue();
                    throw new ScriptSecurityException(msg);
                }
            }
            for (Map.Entry<String, Integer> item : scriptFeature.getConstructorType().entrySet()) {
                String type = item.getKey();
                if (!securityController.allowUseConstructorType(scriptPath, type)) {
                    String msg = "Not allow use $.type('" + type + "')";
                    if (scriptPath != null) {
                        msg += " in " + scriptPath;
                    }
                    msg += " @line " + item.getValue();
                    throw new ScriptSecurityException(msg);
                }
            }
        }
    }

    @Override
    public Object eval(String ts) {
        // TypeScript is transpiled without a path and run with a default "eval-N" source name.
        return doEval(ts2js(ts), null, null, false, "evalTS");
    }

    @Override
    public Object evalJavaScript(String js) {
        // the transpiled result is what gets executed
        String code = ts2js(js);
        return doEval(code, null, null, false, "evalJS");
    }

    /**
     * 加载并执行脚本。
     */
    @Override
    public Object evalPath(String scriptPath) {
        return evalPath(scriptPath, false);
    }

    /**
     * 加载并执行库模块。
     */
    @Override
    public Object evalLib(String libPath) {
        return evalPath(libPath, true);
    }

    /**
     * Names each run from the request path, a version and a content hash; for example,
     * "app/main.ts" with version v2, hash 123 and counter 5 becomes "app/main(v2_123)-5.mjs". A
     * library gets "app/main(v2_123).mjs" on every run, so its cached source can be reused.
     */
    private Object evalPath(String scriptPath, boolean isLib) {
        try (ByteSeekableByteChannel bc = libFileSystem.newByteChannel(scriptPath, Collections.emptySet())) {

            // 执行名称统一使用 .mjs 后缀
            String name = bc.getRequestPath();
            String lwName = name.toLowerCase();

            // In debug mode the hash is taken from the source text, otherwise from the compiled
            // text, so a change to either one gives a new name.
            int hashCode = Math.abs((debug ? bc.getOriginalScript() : bc.getCompiledScript()).hashCode());
            String seqTag = '(' + bc.getVersion() + '_' + hashCode + ')';
            if (!isLib) {
                // 每次执行名称唯一
                seqTag += '-' + String.valueOf(evalSeq.incrementAndGet());
            }
            // Only the three-character ".ts" and ".js" suffixes are replaced; "x.mjs" becomes
            // "x.mjs(v2_123)-5.mjs".
            if (lwName.endsWith(".ts") || lwName.endsWith(".js")) {
                name = name.substring(0, name.length() - 3) + seqTag + ".mjs";
            } else {
                // 其他后缀直接追加 .mjs
                name += seqTag + ".mjs";
            }
            // The compiled script is always the one executed, even in debug mode; only library
            // runs are marked as libraries and as "evalLib" in the log.
            return doEval(bc.getCompiledScript(),
                    scriptPath,
                    name,
                    isLib, isLib ? "evalLib" : "evalPath");
        } catch (IOException ex) {
            throw ScriptException.wrap(ex);
        }
    }

    /**
     * Takes the context lock before enter(); if enter fails, the lock is released and the error
     * rethrown, so a failed entry never leaves the lock held.
     */
    private Object doEval(String js, String scriptPath, String defaultName, boolean isLib, String caller) {
        checkClosed();
        // 多线程使用同一引擎时加锁
        kingScriptContext.getLock().lock();
        try {
            enter();
        } catch (RuntimeException | Error ex) {
            kingScriptContext.getLock().unlock();
            throw ex;
        }
        // Resets the context's accumulated resource limits, so each evaluation starts its counts
        // from zero.
        context.resetLimits();
        try (ThreadStoreCache tsc = ThreadStoreCache.create(); Cost cost = Collector.cost(EngineCostType.engine_eval.name(), scriptPath).logOnClose().warnOnClose()) {
            boolean interactive = options.isInteractive();
            // Only library sources are cached, and not in debug mode.
            boolean cached = isLib && !debug;
            Source source = buildSource(js, scriptPath, interactive, false, cached, defaultName);

            logger.info(this.name + " " + caller + ": " + source.getName());

            if (enableTimeout) {
                timeoutInterrupter.startTiming(source.getName(), options.getCachedSecurityController().getScriptEvalTimeout());
            }
            Value value = ContextBuilder.eval(scriptEngine, source, scriptEngine.getContext());
            if (interactive) {
                scriptEngine.getContext().getWriter().flush();
            }

            // The raw result is stored as the bindings' export before being converted with
            // Types.js2java for the caller.
            allBindings.setExport(ScriptValueImpl.create(value));

            return Types.js2java(value);
        } catch (Throwable ex) {
            if (enableTimeout) {
                // Runs for every throwable, not only timeouts, before the error is wrapped as
                // ScriptException.
                timeoutInterrupter.onTimeout();
            }
            ScriptException se = ScriptException.wrap(ex);
            throw se;
        } finally {
            if (enableTimeout) {
                timeoutInterrupter.endTiming();
            }
            // The nested finally unlocks even when leave() throws on a mismatched nesting.
            try {
                leave();
            } finally {
                // 解锁
                kingScriptContext.getLock().unlock();
            }
        }
    }

    @Override
    public List<String> listModuleTypes(String... modules) {
        // An empty or null list falls back to the shared export modules, which are sorted before
        // the store lists their types.
        checkClosed();
        if (modules == null || modules.length == 0) {
            modules = ModuleExports.getSharedExportModules().toArray(new String[0]);
        }
        modules = ModuleExports.getSortedModules(modules);
        return libFileSystem.getScriptStore().listModuleTypes(modules);
    }

    /**
     * 列出实际模块属性。
     *
     * @param modules 要列出属性的模块列表，为空时使用共享导出模块
     */
    @Override
    public ModuleExports listModuleExports(String... modules) {
        // Same fallback to the shared export modules as listModuleTypes, but the list is passed on
        // unsorted.
        checkClosed();
        if (modules == null || modules.length == 0) {
            modules = ModuleExports.getSharedExportModules().toArray(new String[0]);
        }
        return ModuleExportsManager.listModuleExports(this, modules);
    }

    /**
     * Reports the thread recorded at construction or by the last enter(), or null after close.
     */
    public final Thread getOwnThread() {
        return ownThread.get();
    }

    public final void setOwnThread(Thread thread) {
        ownThread.set(thread);
    }

    /**
     * 拥有该引擎的引擎代理人（如果有）。
     */
    public KingScriptEngine getTopWrapper() {
        return topWrapper;
    }

    /**
     * 设置拥有该引擎的引擎代理人。
     */
    public void setTopWrapper(KingScriptEngine topWrapper) {
        this.topWrapper = topWrapper;
    }
}
