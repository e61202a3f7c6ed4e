/*
 * Resolves module names and script paths to script files across registered library modules, for
 * the script runtime's module loader. The constructor merges the given modules with those unpacked
 * from jars, expands each with its dependencies, puts dev-mode modules first and keeps only the
 * first module of each name, then indexes them by name and alias. Lookups try the name, then
 * aliases in order, then a module created on demand from the script store; each hit records the
 * module and path in context so a later null-name (relative) lookup resolves against the last
 * loaded file. The on-demand step adds to nameMap and orderedModuleList, so the same name is found
 * directly afterwards.
 */
package kd.sdk.kingscript.lib;

import com.oracle.js.parser.ir.Module;
import com.oracle.truffle.api.source.Source;
import com.oracle.truffle.js.runtime.objects.JSModuleData;
import com.oracle.truffle.js.runtime.objects.ScriptOrModule;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.sdk.kingscript.lib.store.ScriptStore;
import kd.sdk.kingscript.log.Logs;
import kd.sdk.kingscript.util.Tuple;

import org.slf4j.Logger;

public class LibFileSystem extends AbstractLibFileSystem {

    private static final Logger logger = Logs.getLogger();

    /**
     * Dev-mode modules first, each name once; modules created during lookup are appended at the
     * end.
     */
    private final List<LibModule> orderedModuleList = new ArrayList<>(32);
    private Map<String, LibModule> nameMap = new HashMap<>(6);
    /**
     * One alias may map to several modules, tried in the order of orderedModuleList.
     */
    private Map<String, List<LibModule>> aliasMap = new HashMap<>(2);

    public LibFileSystem(TypeScriptLibTranspiler transpiler, LibModule[] modules, ScriptStore scriptStore, boolean debug) {
        super(transpiler, scriptStore, debug);
        List<LibModule> devModuleList = new ArrayList<>(2);
        List<LibModule> nonDevModuleList = new ArrayList<>(8);
        List<LibModule> inputModules = new ArrayList<>(modules.length+32);
        inputModules.addAll(Arrays.asList(modules));
        inputModules.addAll(JarLibModuleLoader.loadJarModules());
        // Shared across all inputs, so parseModuleWithDependencies can skip a module already
        // parsed for an earlier input.
        Set<String> parsedModuleNameSet = new HashSet<>();
        for (LibModule module : inputModules) {
            // Both the input module and every module it expands to get this file system's store
            // before they are used.
            module.scriptStore = scriptStore;
            for (LibModule item: module.parseModuleWithDependencies(module.getPath(), parsedModuleNameSet)) {
                item.scriptStore = scriptStore;
                if (item.isDevMode()) {
                    devModuleList.add(item);
                } else {
                    nonDevModuleList.add(item);
                }
            }
        }
        // 开发模式的模块优先，同名模块只保留第一个
        Set<String> nameSet = new HashSet<>(devModuleList.size()+nonDevModuleList.size());
        for (LibModule module : devModuleList) {
            if (nameSet.add(module.getName())) {
                orderedModuleList.add(module);
            }
        }
        for (LibModule module : nonDevModuleList) {
            if (nameSet.add(module.getName())) {
                orderedModuleList.add(module);
            }
        }
        for (LibModule module : orderedModuleList) {
            nameMap.put(module.getName(), module);
            String alias = module.getAlias();
            if (alias != null && alias.length() > 0) {
                List<LibModule> list = aliasMap.computeIfAbsent(alias, k -> new ArrayList<>(2));
                list.add(module);
            }
        }
    }

    public LibModule getLibModule(String name) {
        return nameMap.get(name);
    }

    @Override
    public Map<String, LibModule> getLibModules() {
        return nameMap;
    }

    @Override
    protected Tuple<Integer, Path> tryLookupPaths(String moduleName, String... scriptPaths) {
        LibModule module = nameMap.get(moduleName);
        if (module != null) {
            // Returns the index of the first matching candidate path and its resolved path; the
            // index selects which scriptPath is recorded as the last load.
            Tuple<Integer, Path> ret = module.tryLookupPaths(scriptPaths);
            if (ret != null) {
                context.setLastLoad(module, scriptPaths[ret.getKey()]);
                return ret;
            }
        }
        // Unlike tryLookupPath, a name that matches but has none of the candidate paths still
        // falls through to the alias and dynamic lookups.
        List<LibModule> libModules = aliasMap.get(moduleName);
        if (libModules != null) {
            for (LibModule libModule : libModules) {
                Tuple<Integer, Path> ret = libModule.tryLookupPaths(scriptPaths);
                if (ret != null) {
                    context.setLastLoad(libModule, scriptPaths[ret.getKey()]);
                    return ret;
                }
            }
        }
        return lookupDynamicModule(moduleName, scriptPaths);
    }

    private Tuple<Integer, Path> lookupDynamicModule(String moduleName, String... scriptPaths) {
        // 动态模块没有实现上级目录查找
        if (moduleName != null && !scriptStore.isFileStore()) {
            // 以动态模块的形式加载未注册的模块
            String[] pp = new String[scriptPaths.length];
            for (int i=0; i<scriptPaths.length; i++) {
                pp[i] = (moduleName + '/' + scriptPaths[i]).replace('\\', '/').replace("//", "/");
            }
            // exists returns the index of the first existing candidate, or -1 when none exists.
            int p = scriptStore.exists(pp);
            if (p != -1) {
                String scriptPath = scriptPaths[p];
                LibModule dynamicLoadedModule = new LibModule(moduleName, scriptStore);
                dynamicLoadedModule.setName(moduleName);
                // Registered by name only, not by alias, so later requests for this name hit
                // nameMap directly.
                nameMap.put(moduleName, dynamicLoadedModule);
                orderedModuleList.add(dynamicLoadedModule);
                context.setLastLoad(dynamicLoadedModule, scriptPath);
                logLookupPath(dynamicLoadedModule, scriptPath);
                // The returned path carries the module prefix, while the last load records the
                // unprefixed scriptPath used for relative lookups.
                return new Tuple<>(p, Paths.get(pp[p]));
            }
        }
        return null;
    }

    @Override
    protected Path tryLookupPath(String moduleName, String scriptPath) {
        // ./开头的加载时，在上次加载的模块中查找
        if (moduleName == null) {
            LibModule lastModule = context.getLibModule();
            if (lastModule != null) {
                String realPath = scriptPath;
                String lastPath = context.getPath();
                // The request is joined to the folder of the last loaded file: last path
                // lib/a/index.js and ./b.js give lib/a/./b.js.
                int i = lastPath.lastIndexOf('/');
                if (i != -1) {
                    realPath = lastPath.substring(0, i+1) + scriptPath;
                }
                // A relative hit does not call setLastLoad, so the previously recorded module and
                // path stay in effect.
                Path ret = lastModule.tryLookupPath(realPath);
                if (ret != null) {
                    logLookupPath(lastModule, realPath);
                    return ret;
                }
            }
        }
        // With a null name this finds nothing unless null was stored as a key, so relative misses
        // continue through the steps below.
        LibModule module = nameMap.get(moduleName);
        if (module != null) {
            Path ret = module.tryLookupPath(scriptPath);
            if (ret != null) {
                context.setLastLoad(module, scriptPath);
                logLookupPath(module, scriptPath);
            }
            // A module found by name ends the search here, returning null when it lacks the path
            // instead of trying aliases or other modules.
            return ret;
        }
        List<LibModule> libModules = aliasMap.get(moduleName);
        if (libModules != null) {
            for (LibModule libModule : libModules) {
                Path ret = libModule.tryLookupPath(scriptPath);
                if (ret != null) {
                    context.setLastLoad(libModule, scriptPath);
                    logLookupPath(libModule, scriptPath);
                    return ret;
                }
            }
        }
        Tuple<Integer, Path> tuple = lookupDynamicModule(moduleName, scriptPath);
        if (tuple != null) {
            return tuple.getValue();
        }
        // Last resort: the full request, for example x and y.js as x/y.js, is tried in every
        // dev-mode module in order.
        scriptPath = moduleName == null ? scriptPath : moduleName + '/' + scriptPath;
        // 在开发模式的模块中查找
        for (LibModule libModule : orderedModuleList) {
            if (libModule.isDevMode()) {
                Path ret = libModule.tryLookupPath(scriptPath);
                if (ret != null) {
                    context.setLastLoad(libModule, scriptPath);
                    logLookupPath(libModule, scriptPath);
                    return ret;
                }
            }
        }
        return null;
    }

    private static void logLookupPath(LibModule libModule, String scriptPath) {
        logger.info("#require [" + libModule.getName() + "] " + scriptPath);
    }

    public void enterLoadModule(Source source, JSModuleData moduleData) {
    }

    public void leaveLoadModule(Source source, JSModuleData moduleData) {
    }

    public void enterResolveImportedModule(ScriptOrModule referrer, Module.ModuleRequest moduleRequest) {
    }

    public void leaveResolveImportedModule(ScriptOrModule referrer, Module.ModuleRequest moduleRequest) {
    }
}
