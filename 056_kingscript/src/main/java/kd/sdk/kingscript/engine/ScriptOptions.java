/*
 * Collects engine settings: preheat paths read from a system property once at construction, an
 * optional script store and security controller, library modules, and nested debug and translation
 * options. Instances come only from createDefault, and the security controller is loaded lazily on
 * first request.
 */
package kd.sdk.kingscript.engine;

import java.util.ArrayList;
import java.util.List;

import kd.sdk.kingscript.config.ConfigurableItem;
import kd.sdk.kingscript.debug.DebugThreadLocalRestorer;
import kd.sdk.kingscript.lib.LibModule;
import kd.sdk.kingscript.lib.store.ScriptStore;
import kd.sdk.kingscript.security.SecurityController;
import kd.sdk.kingscript.transpiler.TranslationOptions;

/**
 * 引擎选项
 */
public final class ScriptOptions {

    @ConfigurableItem(desc = "引擎预热时执行的脚本路径, 逗号分隔")
    public static final String CONFIG_PREHEAT_PATHS = "kingscript.preheat.paths";

    public static ScriptOptions createDefault() {
        return new ScriptOptions();
    }

    private boolean logEnabled;
    private boolean interactive;
    /**
     * Catching interop exceptions is on by default; the other flags start false.
     */
    private boolean catInteropException = true;
    private final String[] preheatScriptPaths;
    private ScriptStore scriptStore;
    private SecurityController securityController;
    private boolean securityControllerLoaded;
    private final List<LibModule> libModules = new ArrayList<>();
    private final DebugOptions debugOptions = new DebugOptions();
    private final TranslationOptions translationOptions = new TranslationOptions();

    private ScriptOptions() {
        // Read once here, so changing the property later does not affect an existing instance.
        String paths = System.getProperty(CONFIG_PREHEAT_PATHS, "").trim();
        // Commas with any surrounding whitespace split the value: " a.js , b.js " trims to "a.js ,
        // b.js" and gives ["a.js", "b.js"]. An empty value gives null, and "," gives an empty
        // array because split drops trailing empty strings.
        preheatScriptPaths = paths.isEmpty() ? null : paths.split("\\s*,\\s*");
    }

    public boolean isLogEnabled() {
        return logEnabled;
    }

    public boolean isInteractive() {
        return interactive;
    }

    public boolean isCatInteropException() {
        return catInteropException;
    }

    public boolean isPreheat() {
        // The length check covers the empty array from a value such as ",".
        return preheatScriptPaths != null && preheatScriptPaths.length > 0;
    }

    public String[] getPreheatScriptPaths() {
        return preheatScriptPaths;
    }

    /**
     * Null means the store configured by kingscript.store.
     */
    public ScriptStore getScriptStore() {
        return scriptStore;
    }

    public void setScriptStore(ScriptStore scriptStore) {
        this.scriptStore = scriptStore;
    }

    /**
     * The controller configured by kingscript.security.controller, created once; null means no
     * checks.
     */
    public SecurityController getCachedSecurityController() {
        // The separate flag caches a null result too, so SecurityController.create is not called
        // again after it returned null.
        if (!securityControllerLoaded) {
            securityController = SecurityController.create();
            securityControllerLoaded = true;
        }
        return securityController;
    }

    public LibModule[] getLibModules() {
        // Returns a new array on each call, so callers cannot change the module list through it.
        return libModules.toArray(new LibModule[0]);
    }

    public void addModule(LibModule libModule) {
        // Modules are kept in the order added, duplicates included.
        libModules.add(libModule);
    }

    public DebugOptions getDebugOptions() {
        return debugOptions;
    }

    public TranslationOptions getTranslationOptions() {
        return translationOptions;
    }

    /**
     * 调试选项: 启用后引擎在 localhost:port 打开 Chrome 调试端口
     */
    public static final class DebugOptions {
        private boolean enabled;
        /**
         * Default debug port when none is set.
         */
        private int port = 9229;
        private DebugThreadLocalRestorer<?> threadLocalRestorer;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public int getPort() {
            return port;
        }

        @SuppressWarnings({"rawtypes"})
        public DebugThreadLocalRestorer getThreadLocalRestorer() {
            return threadLocalRestorer;
        }
    }
}
