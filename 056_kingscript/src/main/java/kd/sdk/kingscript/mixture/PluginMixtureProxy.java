/*
 * Wraps a plugin script, proxying the "__jm" member of the script's "plugin" export, and tells the
 * script its plugin name right after initialisation. Calls are dispatched as in the base proxy,
 * plus lifecycle names that run the script's own handler and then close the engine. Once the
 * engine is closed, call errors are swallowed and lifecycle calls do nothing.
 */
package kd.sdk.kingscript.mixture;

import java.util.Arrays;
import java.util.Set;
import java.util.function.Function;

import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.types.ScriptValue;

public class PluginMixtureProxy extends MixtureProxy {

    public static final String SCRIPT_PLUGIN_EXPORT_NAME = "plugin";
    public PluginMixtureProxy(String scriptPath, Function<String, KingScriptEngine> autoDebugEngineCreator) {
        super(scriptPath, autoDebugEngineCreator);
    }

    @Override
    protected void onInitialized() {
        super.onInitialized();
        ScriptValue setPluginName = mixture.getMember("setPluginName");
        // setPluginName is optional; when the script defines it, it receives the script path,
        // which getPluginName also returns.
        if (setPluginName != null) {
            setPluginName.execute(scriptPath);
        }
    }

    @Override
    protected ScriptValue getMixture() {
        try {
            return engine.getBindings().getExport().getMember(SCRIPT_PLUGIN_EXPORT_NAME).getMember("__jm");
        } catch (Throwable ex) {
            String msg = ex.getMessage() + ", " + scriptPath;
            // The export's member keys are added to the message to show what the export holds; if
            // listing them fails, the export's string form is used instead.
            try {
                Set<String> memberKeys = engine.getBindings().getExport().getMemberKeys();
                msg += " export memberKeys: " + memberKeys;
            } catch (Throwable ex2) {
                msg += " export ScriptValue: " + engine.getBindings().getExport();
            }
            logger.error(msg);
            throw new ScriptException(msg, ex);
        }
    }

    @Override
    protected Object call(String name, Object[] args) throws Throwable {
        if (logger.isInfoEnabled()) {
            logger.info(engine + "[" + scriptPath + "]调用: " + name + " " + (args == null ? "[]" : Arrays.toString(args)));
        }
        if (engine != null) {
            engine.enter();
        }
        try {
            switch (name) {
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
                case "getPluginName":
                    if (args == null || args.length == 0) {
                        return getPluginName();
                    }
                    break;
                case "destroy":
                case "destory":
                case "onReturnOperation":
                    // A second destroy or release call finds the engine closed and returns null
                    // without running the script method again.
                    if (!isEngineClosed()) {
                        //先执行脚本中的方法，再关闭引擎
                        doCall(name, args);
                        // Reached only when the script method returns normally; if it throws, the
                        // engine stays open and the error is logged and rethrown.
                        destroy();
                    }
                    return null;
                case "pageRelease":
                    if (!isEngineClosed()) {
                        doCall(name, args);
                        onPageRelease();
                    }
                    return null;
            }
            return doCall(name, args);
        } catch (Throwable ex) {
            // Any exception from registerListener yields null instead of propagating.
            if ("registerListener".equals(name)) {
                return null;//registerListener 出错时忽略
            }
            //引擎已关闭时忽略异常
            if (engine == null) {
                return null;
            }
            logger.error("PluginMixtureProxy call " + name + " error.", ex);
            throw ex;
        } finally {
            // Checked again because destroy or pageRelease may have closed the engine during this
            // call, and then leave is skipped.
            if (engine != null) {
                engine.leave();
            }
        }
    }



    /**
     * 插件对象被销毁时的处理方法
     */
    private void destroy() {
        closeEngine();
    }

    /**
     * 插件对象被导航或释放时的处理方法
     */
    private void onPageRelease() {
        closeEngine();
    }

    private String getPluginName() {
        return scriptPath;
    }
}
