/*
 * Prepares the startup environment by writing system properties that turn the script engine on and
 * select script storage, in one of two modes chosen by the kingscript.cosmic.oldVersion property.
 * autoSetupEnv re-reads that property and dispatches to a setup method. setupCosmicEnv only fills
 * storage settings that are still empty, while setupOldCosmicEnv forces file storage, turns on
 * performance collection and runs an initializer found by reflection. The account provider is
 * static state that AccountProvider.get() reads.
 */
package kd.sdk.kingscript.config;

import java.lang.reflect.Method;

import kd.sdk.kingscript.lib.store.ScriptStoreType;
import kd.sdk.kingscript.performance.Collector;

/**
 * 启动环境
 *
 */
public final class Env {

    @ConfigurableItem(desc = "当前是否未旧苍穹版本(支持2023-10-28之前的版本，用于开发环境)")
    private static final String KINGSCRIPT_OLD_COSMIC = "kingscript.cosmic.oldVersion";
    /**
     * Read once at class load; autoSetupEnv and both setup methods overwrite it later.
     */
    private static boolean oldCosmic = Boolean.parseBoolean(System.getProperty(KINGSCRIPT_OLD_COSMIC, "false"));

    @ConfigurableItem(desc = "苍穹环境下是否启用(初始化)脚本引擎的开关")
    public static final String KINGSCRIPT_ENABLE = "kingscript.enable";

    /**
     * Until setAccountProvider replaces it, every request reports SHARED, so all callers share one
     * account's data.
     */
    static AccountProvider accountProvider = new AccountProvider() {
        @Override
        public String getAccountId() {
            return AccountProvider.SHARED;
        }
    };

    @ConfigurableItem(desc = "苍穹运行环境账套接口：用于运行时隔离")
    public static void setAccountProvider(AccountProvider accountProvider) {
        Env.accountProvider = accountProvider;
    }

    public static void autoSetupEnv() {
        oldCosmic = Boolean.parseBoolean(System.getProperty(KINGSCRIPT_OLD_COSMIC, "false"));
        if (oldCosmic) {
            setupOldCosmicEnv();
        } else {
            setupCosmicEnv();
        }
    }

    public static void setupCosmicEnv() {
        oldCosmic = false;
        System.setProperty(KINGSCRIPT_ENABLE, "true");
        // An explicitly configured store is kept; the DB store class is written only together with
        // the DB store type.
        if (System.getProperty("kingscript.store", "").isEmpty()) {
            System.setProperty("kingscript.store", ScriptStoreType.DB.name());
            System.setProperty("kingscript.store.db.class", "kd.bos.form.plugin.KingScriptStore");
        }
        if (System.getProperty("kingscript.script.version.store", "").isEmpty()) {
            System.setProperty("kingscript.script.version.store", "kd.sdk.bos.config.ScriptVersionStoreOfRedis");
        }
    }

    public static void setupOldCosmicEnv() {
        Collector.setEnabled(true); // 开始性能日志记录
        oldCosmic = true;
        System.setProperty(KINGSCRIPT_ENABLE, "true");
        System.setProperty("kingscript.store", ScriptStoreType.FILE.name());
        // If the initializer class or method cannot be found or fails, the trace is printed and
        // setup continues with the remaining properties.
        try {
            Class<?> cls = Class.forName("kd.sdk.bos.launch.ProjectInitializer");
            Method setEnvInitialize = cls.getMethod("setEnvInitialize", String.class);
            setEnvInitialize.invoke(null, "@env/initialize");
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.setProperty("kingscript.preheat.editor.modules", "@cosmic/bos-script"); // 只预热编辑器模块
    }

    public static boolean isOldCosmic() {
        return oldCosmic;
    }

    /**
     * True only when the property text equals "true" ignoring case; setup writes exactly that.
     */
    public static boolean isKingScriptEnable() {
        return Boolean.getBoolean(KINGSCRIPT_ENABLE);
    }

}
