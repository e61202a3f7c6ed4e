/*
 * Models one script library module whose package.json is read through a ScriptStore to give its
 * name, alias, version and dependency names. parsePackageJson also recomputes fullPath, so lookups
 * that rely on fullPath are only meaningful after the module has been parsed.
 * parseModuleWithDependencies gathers the module and its dependencies depth-first into one list.
 * It reads from the project's node_modules on disk and, for non-file stores, falls back to
 * resolving dependencies by name; a shared set of names stops repeats and cycles. tryLookupPath
 * and tryLookupPaths map import paths to store keys under fullPath, and listTypes walks fullPath
 * on disk for .ts declaration files.
 */
package kd.sdk.kingscript.lib;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.sdk.annotation.SdkScriptBound;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.lib.store.ScriptStore;
import kd.sdk.kingscript.util.Tuple;

/**
 * <pre>
 * js模块
 *  标准化的NodeJs模块结构,包含以下信息：
 *    module:{
 *      name,
 *      version,
 *      path,
 *      dependencies:{}
 *    }
 *
 * </pre>
 */
@SdkScriptBound(value = "@cosmic/bos-script/reflect/Engine")
public class LibModule {

    private static final String modulePackage = "package.json";

    /**
     * Keys read from package.json by parsePackageJson; buildTime must match "yyyy-MM-dd HH:mm:ss"
     * or it is ignored.
     */
    private static final String package_name = "name";
    private static final String package_version = "version";
    private static final String package_build_time = "buildTime";
    private static final String package_dependencies = "dependencies";

    /**
     * 获取模块的类型声明文件
     *
     * @return import typescript 时 引用的相对路径
     */
    public String[] getModuleTypes() {
        List<String> list = listTypes();
        return list.toArray(new String[list.size()]);
    }

    /**
     * List all type script:  {@code sdk/index.d.ts&v=xxxx}
     *
     * @return relative path
     */
    public List<String> listTypes() {
        List<String> list = new ArrayList<>(128);
        // The module name is the prefix, so a file fullPath/sdk/index.d.ts in version 1.0.0 is
        // listed as "<name>/sdk/index.d.ts&v=1.0.0".
        collectTypes(new File(fullPath), name, list);
        // Sorting gives the same order on every call, whatever order listFiles returns.
        Collections.sort(list);
        return list;
    }

    private void collectTypes(File root, String pathPrefix, List<String> cc) {
        if (root.isFile()) {
            String fileName = root.getName();
            String versionParameter = "&v=" + getVersion();
            // The check ignores case and matches ".d.ts" files as well as plain ".ts" files.
            if (fileName.toLowerCase().endsWith(".ts")) {
                cc.add(pathPrefix + '/' + fileName + versionParameter);
            }
        } else if (root.isDirectory()) {
            // a module without local files (loaded from a non-file store) lists no types here
            for (File file : root.listFiles()) {
                // Only a subdirectory extends the prefix; a file keeps its parent's prefix and
                // adds its own name in the file branch.
                collectTypes(file, file.isDirectory() ? (pathPrefix + '/' + file.getName()) : pathPrefix, cc);
            }
        }
    }

    /**
     * Returns the path to use for a script, or null when the store does not hold it. A path
     * already under fullPath that exists on disk is used as is; otherwise it is joined to
     * fullPath, e.g. fullPath "lib/m/" and "a.js" give "lib/m/a.js". onlyPath records that the raw
     * path was already chosen, so the fallback retry of the raw path is skipped.
     */
    Path tryLookupPath(String path) {
        boolean onlyPath = false;
        Path ret;
        if (path.startsWith(fullPath) && new File(path).exists()) {
            ret = Paths.get(path);
            onlyPath = true;
        } else {
            try {
                ret = Paths.get(fullPath + path);
            } catch (InvalidPathException e) {
                ret = Paths.get(path);
                onlyPath = true;
            }
        }
        // Store keys use forward slashes with "//" collapsed, so Windows separators are turned
        // into '/' before the check.
        if (scriptStore.exists(ret.toString().replace('\\', '/').replace("//", "/"))) {
            return ret;
        } else if (!onlyPath && !scriptStore.isFileStore()) {
            // A non-file store may key a script by its bare path, so the raw path gets one more
            // try.
            ret = Paths.get(path);
            if (scriptStore.exists(ret.toString().replace('\\', '/').replace("//", "/"))) {
                return ret;
            }
        }
        return null;
    }

    /**
     * Batch form of tryLookupPath: returns the index reported by scriptStore.exists together with
     * the matching path, or null. The bare-path retry runs only for a non-file store with a
     * non-empty fullPath; with an empty fullPath it would repeat the first query.
     */
    Tuple<Integer, Path> tryLookupPaths(String... paths) {
        String[] pp = new String[paths.length];
        for (int i = 0; i < paths.length; i++) {
            pp[i] = (fullPath + paths[i]).replace('\\', '/').replace("//", "/");
        }
        int p = scriptStore.exists(pp);
        if (p != -1) {
            return new Tuple<>(p, Paths.get(pp[p]));
        } else if (!scriptStore.isFileStore() && !fullPath.isEmpty()) {
            for (int i = 0; i < paths.length; i++) {
                pp[i] = paths[i].replace('\\', '/').replace("//", "/");
            }
            p = scriptStore.exists(pp);
            if (p != -1) {
                return new Tuple<>(p, Paths.get(pp[p]));
            }
        }
        return null;
    }

    /**
     * 解析模块及其依赖模块
     */
    List<LibModule> parseModuleWithDependencies(String rootPath, Set<String> parsedModuleNameSet) {
        if (scriptStore.isFileStore()) {
            try {
                return parseByLocalFile(rootPath, parsedModuleNameSet, true);
            } catch (ScriptException e) {
                // With a file store, a package.json that cannot be found yields just this module
                // with no dependencies; any other ScriptException propagates.
                if (e.getCause() instanceof FileNotFoundException) {
                    return Collections.singletonList(this);
                }
                throw e;
            }
        } else {
            try {
                return parseByLocalFile(rootPath, parsedModuleNameSet, true);
            } catch (Exception e) {
                // For a non-file store, any failure while parsing from disk switches to resolving
                // every module through the store by name.
                return parseByDB(parsedModuleNameSet, true);
            }
        }
    }

    private List<LibModule> parseByDB(Set<String> parsedModuleNameSet, boolean forceParse) {
        List<LibModule> ret = new ArrayList<>();
        List<String> dependencies = parsePackageJson();
        // parsePackageJson must run first so that name is set before the set check; add returns
        // false for a name already seen, so a dependency reached twice is listed and expanded only
        // once.
        if (parsedModuleNameSet.add(name) || forceParse) {
            ret.add(this);
            for (String dependency : dependencies) {
                // Here the dependency name itself serves as the module path, so the store must key
                // packages by name.
                LibModule module = new LibModule(dependency, scriptStore);
                ret.addAll(module.parseByDB(parsedModuleNameSet, false));
            }
        }
        return ret;
    }

    private List<LibModule> parseByLocalFile(String rootPath, Set<String> parsedModuleNameSet, boolean forceParse) {
        List<LibModule> ret = new ArrayList<>();
        List<String> dependencies = parsePackageJson();
        if (parsedModuleNameSet.add(name) || forceParse) {
            ret.add(this);
            // Dependencies are looked up only in the root project's node_modules, since rootPath
            // is passed down unchanged rather than nested per module.
            String dependencyPathPrefix = rootPath + "/node_modules/";
            //有node_modules目录才会从本地解析依赖
            if (new File(dependencyPathPrefix).exists()) {
                for (String dependency : dependencies) {
                    LibModule module = new LibModule(dependencyPathPrefix + dependency, scriptStore);
                    ret.addAll(module.parseByLocalFile(rootPath, parsedModuleNameSet, false));
                }
            }
        }
        return ret;
    }

    private List<String> parsePackageJson() {
        // Besides parsing, this sets fullPath: path "lib/m" with scriptPath "src" gives
        // "lib/m/src/", and package.json is read from "lib/m/package.json". An empty path puts
        // package.json at the store root.
        String rootPath = path.isEmpty() ? "" : path + '/';
        fullPath = (rootPath + scriptPath).replace("//", "/");
        if (!fullPath.endsWith("/"))
            fullPath += '/';
        String packageJson = (rootPath + modulePackage).replace("\\", "/").replace("//", "/");
        ScriptInfo scriptInfo = scriptStore.load(packageJson);
        if (scriptInfo != null) {
            JSONObject json = JSON.parseObject(scriptInfo.getScript());
            setName(json.getString(package_name));
            setModuleVersion(json.getString(package_version), json.getString(package_build_time));
            JSONObject dependencies = json.getJSONObject(package_dependencies);
            if (dependencies != null) {
                // Only the dependency names are kept; the version ranges in package.json are
                // dropped.
                return new ArrayList<>(dependencies.keySet());
            }
        } else {
            //无法获取到包信息时设置不重复的默认值
            setNonePackageJsonModuleName();
        }
        return Collections.emptyList();
    }

    /**
     * Shared by all instances, so generated names run none_package_json_module0,
     * none_package_json_module1 and so on across the JVM.
     */
    private static final AtomicInteger nonePackageJsonSeq = new AtomicInteger();

    private String name;
    private String alias;
    /**
     * Kept until package.json supplies a version.
     */
    private String moduleVersion = "1.0.0";
    private final String path;
    /**
     * A non-empty value puts the module in dev mode and becomes part of fullPath.
     */
    private String scriptPath = "";
    /**
     * full path = path + scriptPath
     */
    private String fullPath = "";

    /**
     * Left null by the public constructor, so parsing and lookups need the package-private
     * constructor.
     */
    ScriptStore scriptStore;

    public LibModule(String path) {
        this(path, null);
    }

    LibModule(String path, ScriptStore scriptStore) {
        this.scriptStore = scriptStore;
        this.path = path;
        // parsePackageJson replaces this; a dynamically loaded module keeps it
        this.fullPath = path + '/';
    }

    public String getName() {
        return name;
    }

    void setNonePackageJsonModuleName() {
        this.name = "none_package_json_module" + nonePackageJsonSeq.getAndIncrement();
    }

    void setName(String name) {
        this.name = name;
        this.setAlias(LibModuleAlias.getAlias(name));
    }

    /**
     * Version "1.2.0" with a parsable buildTime becomes "1.2.0@" plus the build time in epoch
     * milliseconds, read in the JVM's default time zone; a missing or unparsable buildTime leaves
     * the version as "1.2.0".
     */
    void setModuleVersion(String version, String buildTime) {
        Date date = null;
        if (buildTime != null) {
            try {
                date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(buildTime);
            } catch (ParseException ignore) {
            }
        }
        if (date == null) {
            moduleVersion = version;
        } else {
            moduleVersion = version + "@" + date.getTime();
        }
    }

    String getAlias() {
        return alias;
    }

    void setAlias(String alias) {
        this.alias = alias;
    }

    public String getPath() {
        return path;
    }

    public String getScriptPath() {
        return scriptPath;
    }

    public void setScriptPath(String scriptPath) {
        this.scriptPath = scriptPath;
    }

    /**
     * True when a scriptPath has been set; ScriptPathFormat only maps src/script paths to modules
     * in this mode.
     */
    public boolean isDevMode() {
        return scriptPath != null && !scriptPath.isEmpty();
    }

    public String getVersion() {
        return moduleVersion;
    }

    @Override
    public String toString() {
        return "{" +
                "name='" + name + '\'' +
                ", alias='" + alias + '\'' +
                ", version='" + moduleVersion + '\'' +
                ", path='" + path + '\'' +
                ", fullPath='" + fullPath + '\'' +
                ", scriptPath='" + scriptPath + '\'' +
                '}';
    }

}
