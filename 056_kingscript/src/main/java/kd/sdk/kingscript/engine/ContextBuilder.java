/*
 * Builds two separate GraalJS context builders. The one for running scripts has restricted host
 * access, a supplied file system, logged output and a host class check. The one for the Babel
 * transpiler has full host access. eval runs a Source through the engine's polyglot context and
 * turns script errors into the javax.script exception type.
 */
package kd.sdk.kingscript.engine;

import com.oracle.truffle.js.scriptengine.GraalJSScriptEngine;

import javax.script.ScriptContext;

import kd.sdk.kingscript.log.SLF4JOutputStream;
import kd.sdk.kingscript.security.IgnoreSecurityCheck;
import kd.sdk.kingscript.security.SecurityController;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.HostAccess;
import org.graalvm.polyglot.PolyglotException;
import org.graalvm.polyglot.Source;
import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.io.FileSystem;

/**
 * 构建引擎和转译器的 polyglot 上下文
 */
public final class ContextBuilder {

    /**
     * Script engine context: ES modules loaded through the lib file system, console output to the
     * log, module evaluation returning the module's exports, and Java.type lookups checked by the
     * security controller.
     */
    static Context.Builder createExecutorContextBuilder(ScriptOptions options, FileSystem fileSystem) {
        return Context.newBuilder("js")
                .allowExperimentalOptions(true)
                .allowHostAccess(InternalEngineFactory.getSharedHostAccess())
                .allowHostClassLookup(className -> {
                    SecurityController sc = options.getCachedSecurityController();
                    return sc == null || IgnoreSecurityCheck.isIgnored() || sc.allowUseConstructorType(null, className);
                })
                .allowIO(true)
                .fileSystem(fileSystem)
                .out(new SLF4JOutputStream() {
                    @Override
                    protected void log(String message) {
                        logger.info(message);
                    }
                })
                .err(new SLF4JOutputStream() {
                    @Override
                    protected void log(String message) {
                        logger.warn(message);
                    }
                })
                .option("js.ecmascript-version", "2022")
                .option("js.esm-eval-returns-exports", "true");
    }

    /**
     * Babel runs in its own context with plain host access and no file system.
     */
    public static Context.Builder createTranspilerContextBuilder() {
        // No IO or file system options are set, so the transpiler context keeps the builder's
        // defaults for them.
        return Context.newBuilder("js")
                .allowExperimentalOptions(true)
                .allowHostAccess(HostAccess.ALL);
    }

    /**
     * Evaluates a polyglot source in the engine's context, reporting a script error as
     * javax.script.ScriptException the way the script engine's own eval does.
     */
    public static Value eval(GraalJSScriptEngine scriptEngine, Source source, ScriptContext scriptContext) throws javax.script.ScriptException {
        try {
            return scriptEngine.getPolyglotContext(scriptContext).eval(source);
        } catch (PolyglotException e) {
            javax.script.ScriptException se = new javax.script.ScriptException(e.getMessage());
            se.initCause(e);
            throw se;
        }
    }
}
