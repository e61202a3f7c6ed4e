/*
 * Resolves module exports into ModuleExports. On the first call, the shared instance is filled
 * with every constant-version library module under IgnoreSecurityCheck, guarded by a volatile flag
 * and a lock on that instance. After that, the current account's instance receives the requested
 * modules. For each module, its type files are listed and the highest version is picked; unchanged
 * versions are skipped, and changed ones are removed and evaluated again. Every .d.ts path is
 * evaluated through the engine to collect its export names. The JSON is regenerated only when
 * something changed or was never generated.
 */
package kd.sdk.kingscript.engine;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.sdk.kingscript.config.AccountProvider;
import kd.sdk.kingscript.log.Logs;
import kd.sdk.kingscript.security.IgnoreSecurityCheck;

import org.slf4j.Logger;

/**
 * 模块导出
 *
 */
class ModuleExportsManager {
    private final static Logger logger = Logs.getLogger();

    private volatile static boolean sharedResolved = false;

    /**
     * 列出和解析指定模块形成的模块映射关系
     *
     * @param engine  引擎
     * @param modules 依赖模块
     */
    static ModuleExports listModuleExports(KingScriptEngineImpl engine, String... modules) {
        // Double-checked: the volatile flag avoids the lock once resolved, and the second check
        // stops a second thread from resolving again.
        if (!sharedResolved) {
            ModuleExports shared = ModuleExports.getOrCreate(AccountProvider.SHARED);
            synchronized (shared) {
                if (!sharedResolved) {
                    try (IgnoreSecurityCheck isc = IgnoreSecurityCheck.setup()) {
                        listModuleExports0(engine, shared, ModuleExports.getSharedExportModules().toArray(new String[0]));
                    }
                    // If resolution throws past the per-path catch, the flag stays false and the
                    // next call tries again.
                    sharedResolved = true;
                }
            }
        }
        ModuleExports me = ModuleExports.getOrCreate();
        listModuleExports0(engine, me, modules);
        return me;
    }

    static ModuleExports listModuleExports0(KingScriptEngineImpl engine, ModuleExports me, String... modules) {
        logger.info("listModuleExports modules: " + Arrays.toString(modules));
        modules = ModuleExports.getSortedModules(modules);
        synchronized (me) {
            boolean modified = false;
            // Snapshot used to detect modules that were used before but are no longer used.
            Set<String> oldUsed = new HashSet<>(me.getUsedModuleSet());
            for (String module : modules) {
                me.addUsedModule(module); //记录脚本引用了的模块, 方便做无用脚本清理

                String oldVersion = me.getModuleVersion(module);
                // Constant-version modules are resolved only into the shared instance and only
                // once; account instances get them through the merge in genJSONString.
                if (ModuleExports.isConstVersionModule(module)) {
                    // 共享模块常量版本处理
                    if (!me.isShared() || oldVersion != null) {
                        continue;
                    }
                }
                List<String> types = engine.listModuleTypes(module); //列出可以解析的ts定义文件
                if (types.isEmpty()) {
                    continue;
                }

                String maxVersion = null;
                for (String type : types) {
                    // Versions are compared as strings, so "1.9" ranks above "1.10".
                    int p = type.indexOf("&v=");
                    if (p == -1) {
                        continue; //不处理无版本模块
                    }
                    String version = type.substring(p + 3);
                    if (maxVersion == null || maxVersion.compareTo(version) < 0) {
                        maxVersion = version;
                    }
                }
                // A module without versioned types is still recorded as resolved, with version "".
                if (maxVersion == null) {
                    maxVersion = "";
                }
                if (oldVersion != null) {
                    if (oldVersion.equals(maxVersion)) {
                        // 模块版本一样无需处理
                        continue;
                    }
                    // A changed version drops the module's old paths, exports and errors before
                    // they are rebuilt.
                    me.removeModule(module);
                }

                if (!modified) {
                    modified = true;
                }
                me.setModuleVersion(module, maxVersion);

                for (String type : types) {
                    // The path is the text before ".d.ts"; for example, "m/a.d.ts&v=2" gives
                    // "m/a".
                    int p = type.indexOf(".d.ts");
                    if (p != -1) {
                        String path = type.substring(0, p);
                        try {
                            engine.evalLib(path);
                            // The export names are read from the bindings' export object right
                            // after evaluation, so they belong to this path.
                            for (String export : engine.getBindings().getExport().getMemberKeys()) {
                                me.addExport(path, export);
                            }
                        } catch (Exception e) {
                            // A failing path is recorded with its message, and the loop moves on
                            // to the other paths.
                            me.addError(path, e.getMessage());
                            logger.warn("listPathExports " + path + " error: " + e.getMessage(), e);
                        }
                    }
                }
            }
            if (!modified) {
                oldUsed.removeAll(me.getUsedModuleSet());
                if (!oldUsed.isEmpty()) {
                    modified = true;
                }
            }
            // The JSON is also generated on the first call, even when nothing was modified.
            if (modified || me.toJSONString() == null) {
                me.genJSONString();
            }
        }
        logger.info("listModuleExports return: " + me);
        return me;
    }
}
