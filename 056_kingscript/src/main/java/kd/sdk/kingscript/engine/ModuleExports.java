/*
 * Records, for each account, which script paths each module provides, which export names each path
 * defines, and each module's resolved version and per-path errors, then renders this as cached
 * JSON. Paths are interned as integer codes in pathMap and antiPathMap, so exportMap stores only
 * sets of codes. Instances live in meMap keyed by account ID, and a non-shared instance links to
 * the SHARED one. genJSONString merges the two into a fresh instance that keeps only the used
 * modules. Instances have no internal locking; ModuleExportsManager synchronizes on them.
 */
package kd.sdk.kingscript.engine;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.sdk.kingscript.config.AccountProvider;
import kd.sdk.kingscript.lib.JarLibModuleLoader;
import kd.sdk.kingscript.lib.LibModule;

/**
 * 对模块导出信息记录和解析
 *
 */
public final class ModuleExports {
    private final static Map<String, ModuleExports> meMap = new ConcurrentHashMap<>();
    /**
     * Modules given priority in getSortedModules, in this order.
     */
    private final static List<String> orderedExportModules = new ArrayList<>();
    private final static Set<String> constVersionModules = new HashSet<>(6);
    static {
        // 优先加入
        orderedExportModules.add("@cosmic/bos-framework");
        orderedExportModules.add("@cosmic/bos-util");
        orderedExportModules.add("@cosmic/bos-core");
        orderedExportModules.add("@cosmic/bos-script");
        orderedExportModules.add("@cosmic/bos-internal-jdk");

        // Every jar library module counts as constant-version and is resolved only into the shared
        // instance.
        constVersionModules.addAll(JarLibModuleLoader.getModules().stream().map(LibModule::getName).collect(Collectors.toList()));
    }

    /**
     * A module m matches the path "m" and any path "m/...", but not "mx".
     */
    public static boolean isConstVersionModule(String scriptPath) {
        if (scriptPath != null) {
            for (String module : constVersionModules) {
                if (scriptPath.equals(module) || scriptPath.startsWith(module + "/")) {
                    return true;
                }
            }
        }
        return false;
    }

    static Set<String> getSharedExportModules() {
        return constVersionModules;
    }

    public static String[] getSortedModules(String[] modules) {
        Map<String, String> map = new TreeMap<>();
        for (String module : modules) {
            int order = orderedExportModules.indexOf(module);
            if (order == -1) {
                map.put("a" + module, module);
            } else {
                map.put("b" + order, module);
            }
        }
        return map.values().toArray(new String[modules.length]);
    }

    public static ModuleExports getOrCreate() {
        return getOrCreate(AccountProvider.get().getAccountId());
    }

    /**
     * A non-shared instance captures the shared instance that exists at creation time; if none
     * exists yet, its link stays null for good.
     */
    static ModuleExports getOrCreate(String id) {
        if (id.equals(AccountProvider.SHARED)) {
            return meMap.computeIfAbsent(id, k -> new ModuleExports(k, null));
        } else {
            ModuleExports shared = meMap.get(AccountProvider.SHARED);
            return meMap.computeIfAbsent(id, k -> new ModuleExports(k, shared));
        }
    }

    private final static String json_key_path = "paths";
    private final static String json_key_export = "exports";

    private final ModuleExports shared;
    private final String id;
    /**
     * Path to code; antiPathMap holds the reverse mapping, and the two must always change
     * together.
     */
    private Map<String, Integer> pathMap = new TreeMap<>();
    private Map<Integer, String> antiPathMap = new TreeMap<>();
    /**
     * Export name to the codes of the paths that define it.
     */
    private Map<String, Set<Integer>> exportMap = new TreeMap<>();
    private Map<String, String> errorMap = new TreeMap<>();
    private Map<String, String> moduleVersionMap = new HashMap<>();
    /**
     * Modules requested by scripts; modules with a version that are missing from this set are
     * dropped when merging.
     */
    private Set<String> usedModuleSet = new HashSet<>();

    /**
     * Null until genJSONString first runs.
     */
    private String jsonString; //返回结果json缓存

    private ModuleExports(String id, ModuleExports shared) {
        this.id = id;
        this.shared = shared;
    }

    public ModuleExports getShared() {
        return shared;
    }

    public boolean isShared() {
        return id.equals(AccountProvider.SHARED);
    }

    /**
     * Re-encodes the other instance's path codes into this instance's codes, since the numbering
     * differs; for example, the other's path "p" with code 3 becomes code 1 in an empty instance.
     */
    void mergeUsed(ModuleExports other) {
        Map<Integer, Integer> codeMap = new HashMap<>();
        for (Map.Entry<String, Integer> item : other.pathMap.entrySet()) {
            codeMap.put(item.getValue(), getPathCode(item.getKey()));
        }
        for (Map.Entry<String, Set<Integer>> item : other.exportMap.entrySet()) {
            Set<Integer> codes = new TreeSet<>();
            for (Integer code : item.getValue()) {
                codes.add(codeMap.get(code));
            }
            // put replaces an existing set, so for an export name found in both merges, the later
            // merge wins.
            exportMap.put(item.getKey(), codes);
        }
        errorMap.putAll(other.errorMap);
        moduleVersionMap.putAll(other.moduleVersionMap);
        // 移除未使用的模块
        for (String module : getResolvedModules()) {
            if (!usedModuleSet.contains(module)) {
                removeModule(module);
            }
        }
    }

    public Set<String> getResolvedModules() {
        return new HashSet<>(moduleVersionMap.keySet());
    }

    public String getModuleVersion(String module) {
        return moduleVersionMap.get(module);
    }

    public void setModuleVersion(String module, String version) {
        moduleVersionMap.put(module, version);
    }

    void addUsedModule(String module) {
        usedModuleSet.add(module);
    }

    Set<String> getUsedModuleSet() {
        return usedModuleSet;
    }

    /**
     * <p>删除一个模块，并删除其关联文件和导出</p>
     */
    public void removeModule(String module) {
        // Only a module that has a recorded version is removed; otherwise the call does nothing.
        if (moduleVersionMap.remove(module) != null) {
            usedModuleSet.remove(module);
            String pathPrefix = module + "/";
            List<Integer> pathCodeList = new ArrayList<>();
            for (String path : new ArrayList<>(pathMap.keySet())) {
                if (path.equals(module) || path.startsWith(pathPrefix)) {
                    Integer code = pathMap.remove(path);
                    pathCodeList.add(code);
                    antiPathMap.remove(code);
                }
            }
            for (String path : new ArrayList<>(errorMap.keySet())) {
                if (path.equals(module) || path.startsWith(pathPrefix)) {
                    errorMap.remove(path);
                }
            }
            if (!pathCodeList.isEmpty()) {
                // The entries are walked over a copy so emptied ones can be removed from
                // exportMap; the code sets themselves are trimmed in place.
                Map<String, Set<Integer>> map = new HashMap<>(exportMap);
                for (Map.Entry<String, Set<Integer>> item : map.entrySet()) {
                    Set<Integer> set = item.getValue();
                    set.removeAll(pathCodeList);
                    if (set.isEmpty()) {
                        exportMap.remove(item.getKey());
                    }
                }
            }
        }
    }

    public void addExport(String path, String export) {
        // The path is normalized before it is interned, so different spellings of the same path
        // share one code.
        exportMap.computeIfAbsent(export, k -> new TreeSet<>()).add(getPathCode(formatPath(path)));
    }

    public void addError(String path, String error) {
        errorMap.put(path, error);
    }

    public List<String> getPaths() {
        return new ArrayList<>(pathMap.keySet());
    }

    public List<String> getModulePaths(String module) {
        List<String> ret = new ArrayList<>();
        final String prefix = module + '/';
        for (String path : pathMap.keySet()) {
            if (path.equals(module) || path.startsWith(prefix)) {
                ret.add(path);
            }
        }
        return ret;
    }

    public List<String> getExportPaths(String export) {
        List<String> ret = new ArrayList<>();
        Set<Integer> set = exportMap.get(export);
        if (set != null) {
            for (Integer key : set) {
                ret.add(antiPathMap.get(key));
            }
        }
        return ret;
    }

    public List<String> getExports(String path) {
        path = formatPath(path);
        Integer code = pathMap.get(path);
        if (code == null) {
            return Collections.emptyList();
        }
        List<String> ret = new ArrayList<>();
        for (Map.Entry<String, Set<Integer>> item : exportMap.entrySet()) {
            if (item.getValue().contains(code)) {
                ret.add(item.getKey());
            }
        }
        return ret;
    }

    /**
     * Example: "a\\b\\index/" becomes "a/b/index/", then "a/b/index", then "a/b".
     */
    private String formatPath(String path) {
        path = path.replace('\\', '/');
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        if (path.endsWith("/index")) {
            path = path.substring(0, path.length() - 6);
        }
        return path;
    }

    private Integer getPathCode(String path) {
        Integer value = pathMap.get(path);
        if (value == null) {
            // Codes are assigned as the highest code in use plus one, so the first code is 1.
            value = antiPathMap.isEmpty() ? 1 : Collections.max(antiPathMap.keySet()) + 1;
            pathMap.put(path, value);
            antiPathMap.put(value, path);
        }
        return value;
    }

    public String toJSONString() {
        return jsonString;
    }

    void genJSONString() {
        if (shared == null) {
            jsonString = toJSONString0();
        } else {
            // Same ID but no shared link, so toJSONString0 of the merge writes both this
            // instance's and the shared data.
            ModuleExports me = new ModuleExports(id, null);
            // 合并自身和共享的导出信息，清空未使用的依赖版本信息
            me.usedModuleSet.addAll(this.usedModuleSet);
            me.mergeUsed(this);
            me.mergeUsed(shared);
            jsonString = me.toJSONString0();
        }
    }

    /**
     * Output shape: "paths" maps code to path, and "exports" maps each name to its codes as
     * strings; WriteNonStringKeyAsString writes the integer keys as strings.
     */
    private String toJSONString0() {
        Map<String, Object> json = new HashMap<>();
        json.put(json_key_path, antiPathMap);
        Map<String, List<String>> exportMap2 = new TreeMap<>();
        for (Map.Entry<String, Set<Integer>> item : exportMap.entrySet()) {
            List<String> list = item.getValue().stream().map(v -> String.valueOf(v)).collect(Collectors.toList());
            exportMap2.put(item.getKey(), list);
        }
        json.put(json_key_export, exportMap2);
        return JSON.toJSONString(json, SerializerFeature.WriteNonStringKeyAsString);
    }

    @Override
    public String toString() {
        return "{" +
                "id='" + id + '\'' +
                ", moduleVersion=" + moduleVersionMap +
                ", paths=" + pathMap.size() +
                ", exports=" + exportMap.size() +
                ", shared=" + (shared == null ? "" : shared.toString()) +
                '}';
    }

}
