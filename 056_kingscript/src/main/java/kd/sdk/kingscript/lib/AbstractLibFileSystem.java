/*
 * Read-only GraalVM polyglot file system that serves script modules from a ScriptStore instead of
 * disk. When the engine opens a path, the path is normalised, looked up in a shared channel cache
 * keyed by formatted path, and checked against ScriptVersionManager. On a miss, subclasses resolve
 * it to a real script through tryLookupPath(s), trying the bare path and then the .ts, /index.ts,
 * .js and /index.js forms. The loaded source is transpiled unless it is a .d.ts file, wrapped in a
 * ByteSeekableByteChannel, cached under the resolved path (and, for global paths, the requested
 * path), and recorded as the last loaded channel on the current KingScriptContext.
 */
package kd.sdk.kingscript.lib;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.AccessMode;
import java.nio.file.DirectoryStream;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileAttribute;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.sdk.kingscript.engine.GlobalCache;
import kd.sdk.kingscript.engine.KingScriptContext;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.lib.store.ScriptStore;
import kd.sdk.kingscript.lib.store.cache.ThreadStoreCache;
import kd.sdk.kingscript.lib.version.ScriptVersionManager;
import kd.sdk.kingscript.log.Logs;
import kd.sdk.kingscript.performance.Collector;
import kd.sdk.kingscript.performance.Cost;
import kd.sdk.kingscript.performance.EngineCostType;
import kd.sdk.kingscript.util.Tuple;

import org.graalvm.polyglot.io.FileSystem;
import org.slf4j.Logger;

/**
 * 资源对象文件系统
 */
public abstract class AbstractLibFileSystem implements FileSystem {

    protected static final Logger logger = Logs.getLogger();

    /**
     * Per-file-system state; its current LibModule decides whether dev mode treats every path as
     * global.
     */
    protected final LibFileSystemContext context = new LibFileSystemContext();

    protected final ScriptStore scriptStore;

    private final TypeScriptLibTranspiler transpiler;

    /**
     * When true, every lookup evicts its cache entries and adds none, so scripts are reloaded and
     * transpiled again on each open.
     */
    private final boolean debug;

    public AbstractLibFileSystem(TypeScriptLibTranspiler transpiler, ScriptStore scriptStore, boolean debug) {
        this.transpiler = transpiler;
        this.debug = debug;
        this.scriptStore = scriptStore;
    }

    public LibFileSystemContext getLibFileSystemContext() {
        return context;
    }

    public ScriptStore getScriptStore() {
        return scriptStore;
    }

    /**
     * 构建路径
     *
     * @param path 路径
     * @return resource路径
     */
    private Path makeRootPath(String path) {
        return Paths.get(path);
    }

    /**
     * 尝试查找路径
     *
     * @param moduleName 脚本模块名
     * @param paths      文件路径
     * @return 命中的路径索引及脚本文档真实路径
     */
    protected abstract Tuple<Integer, Path> tryLookupPaths(String moduleName, String... paths);

    /**
     * 尝试查找路径
     *
     * @param moduleName 脚本模块名
     * @param scriptPath 文件路径
     * @return 脚本文档真实路径
     */
    protected abstract Path tryLookupPath(String moduleName, String scriptPath);

    /**
     * 获取lib模块map
     *
     * @return lib模块map
     */
    protected abstract Map<String, LibModule> getLibModules();

    @Override
    public Path parsePath(URI uri) {
        return makeRootPath(uri.toString());
    }

    @Override
    public Path parsePath(String path) {
        return makeRootPath(path);
    }

    /**
     * No check is made, so every path appears accessible; a missing script only shows up when it
     * is opened.
     */
    @Override
    public void checkAccess(Path path, Set<? extends AccessMode> modes, LinkOption... linkOptions) throws IOException {
        // 忽略
    }

    @Override
    public void createDirectory(Path dir, FileAttribute<?>... attrs) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void delete(Path path) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public ByteSeekableByteChannel newByteChannel(Path path,
                                                  Set<? extends OpenOption> options,
                                                  FileAttribute<?>... attrs) throws IOException {
        // Delegates with the path's string form, so callers holding a plain string follow the same
        // loading route.
        return newByteChannel(path.toString(), options, attrs);
    }

    public ByteSeekableByteChannel newByteChannel(String path,
                                                  Set<? extends OpenOption> options,
                                                  FileAttribute<?>... attrs) throws IOException {
        // The channel is recorded on the context whether it came from cache or from a fresh load;
        // with no context it is simply returned.
        ByteSeekableByteChannel bc = doNewByteChannel(path, options, attrs);
        KingScriptContext ctx = KingScriptContext.get();
        if (ctx != null) {
            ctx.setLastLoaded(bc);
        }
        return bc;
    }

    private ByteSeekableByteChannel doNewByteChannel(String path,
                                                     Set<? extends OpenOption> options,
                                                     FileAttribute<?>... attrs) throws IOException {
        // The thread store cache and the cost timer are both closed when loading ends, whether by
        // a cache hit, a normal return or an exception.
        try (ThreadStoreCache threadStoreCache = ThreadStoreCache.create();
             Cost cost = Collector.cost(EngineCostType.engine_load_script.name(), path)) {
            Map<String, ByteSeekableByteChannel> cache = GlobalCache.get().getLibFileSystemCache();
            // Backslashes become slashes, so both separator forms of one path map to the same
            // cache keys.
            String filePath = path.replace('\\', '/');
            // 全局路径, 用于长缓存
            boolean isGlobalPath = false;
            // A path is global when it starts with "@" or "/@", or whenever the current lib module
            // is in dev mode; for global paths, the cache is checked by the requested path before
            // any resolution.
            if (filePath.startsWith("/@") || filePath.startsWith("@")
                    || (context.getLibModule() != null && context.getLibModule().isDevMode())) {
                isGlobalPath = true;
            }
            Collection<LibModule> libModules = getLibModules().values();
            String formattedFilePath = ScriptPathFormat.format(filePath, libModules);
            // A cached channel is reused only while its version equals the one
            // ScriptVersionManager reports now, and a copy is returned, never the cached instance
            // itself.
            if (isGlobalPath) {
                if (debug) {
                    cache.remove(formattedFilePath);
                } else {
                    ByteSeekableByteChannel bc = cache.get(formattedFilePath);
                    if (bc != null) {
                        String version = ScriptVersionManager.getVersion(formattedFilePath, libModules);
                        if (Objects.equals(bc.getVersion(), version)) {
                            return bc.copy();
                        }
                    }
                }
            }
            String abbreviateSuffix = null;
            Path lookupPath = null;
            PathResolver pr = PathResolver.resolve(filePath);
            // @开头的模块, 依次尝试原路径及补全后缀的路径
            if (filePath.startsWith("/@") || (pr.moduleName != null && pr.moduleName.startsWith("@"))) {
                String basePath = pr.scriptPath;
                String[] tryPaths = {
                        basePath,
                        basePath + ".ts",
                        basePath + "/index.ts",
                        basePath + ".js",
                        basePath + "/index.js"
                };
                Tuple<Integer, Path> tp = tryLookupPaths(pr.moduleName, tryPaths);
                if (tp != null) {
                    switch (tp.getKey()) {
                        case 1:
                            abbreviateSuffix = ".ts";
                            break;
                        case 2:
                            abbreviateSuffix = "/index.ts";
                            break;
                        case 3:
                            abbreviateSuffix = ".js";
                            break;
                        case 4:
                            abbreviateSuffix = "/index.js";
                            break;
                    }
                    lookupPath = tp.getValue();
                }
            }
            // Fallback chain for other paths, or when the batch lookup found nothing: the bare
            // path, then .ts, /index.ts, .js and /index.js, each tried only if every earlier form
            // failed.
            if (lookupPath == null) {
                lookupPath = tryLookupPath(pr.moduleName, pr.scriptPath);
            }
            // 补全.ts, .js后缀
            if (lookupPath == null) {
                abbreviateSuffix = ".ts";
                // When scriptPath is empty, the module name is used as the file name, looked up
                // under module "" instead.
                if (pr.scriptPath.isEmpty()) {
                    lookupPath = tryLookupPath("", pr.moduleName + ".ts");
                } else {
                    lookupPath = tryLookupPath(pr.moduleName, pr.scriptPath + ".ts");
                }
            }
            if (lookupPath == null) {
                abbreviateSuffix = "/index.ts";
                lookupPath = tryLookupPath(pr.moduleName, pr.scriptPath + abbreviateSuffix);
            }
            if (lookupPath == null) {
                if (pr.scriptPath.isEmpty()) {
                    abbreviateSuffix = ".js";
                    lookupPath = tryLookupPath("", pr.moduleName + ".js");
                } else {
                    abbreviateSuffix = ".js";
                    lookupPath = tryLookupPath(pr.moduleName, pr.scriptPath + ".js");
                }
            }
            if (lookupPath == null) {
                abbreviateSuffix = "/index.js";
                lookupPath = tryLookupPath(pr.moduleName, pr.scriptPath + abbreviateSuffix);
            }
            // 没找到脚本文件
            if (lookupPath == null) {
                // The error message includes the requested path, the store, the known modules and
                // the entries of a local script_modules directory, or "not_exists" when there is
                // no such directory.
                File modelDir = new File("script_modules");
                String msg = "Lib文件不存在: path=" + path + ", scriptStore=" + scriptStore + ", modules=" + libModules + ", "
                        + "script_modules" + "=" + (modelDir.exists() && modelDir.isDirectory()
                        ? Arrays.asList(modelDir.list()) : "not_exists");
                logger.error(msg);
                throw new ScriptException(msg);
            }
            // 正式路径(lib文件路径), 用于短缓存
            String scriptPath = lookupPath.toString().replace('\\', '/');
            String formattedScriptPath = ScriptPathFormat.format(scriptPath, libModules);
            // 脚本路径缓存, 减少重复操作
            if (debug) {
                cache.remove(formattedScriptPath);
            } else {
                ByteSeekableByteChannel bc = cache.get(formattedScriptPath);
                if (bc != null) {
                    String version = ScriptVersionManager.getVersion(formattedScriptPath, libModules);
                    if (Objects.equals(bc.getVersion(), version)) {
                        return bc.copy();
                    }
                }
            }

            // Reached only on a cache miss or in debug mode; the store's version is kept on the
            // channel for later freshness checks.
            ScriptInfo scriptInfo = scriptStore.load(scriptPath);
            String originalScript = scriptInfo.getScript();
            String version = scriptInfo.getVersion();
            String lw = lookupPath.toString().toLowerCase();
            // 非.ts文件视为已编译, .d.ts文件不转译
            boolean tscCompiled = !lw.endsWith(".ts");
            String compiledScript;
            if (lw.endsWith(".d.ts")) {
                compiledScript = originalScript;
            } else {
                compiledScript = transpiler.trans(originalScript, formattedScriptPath);
            }

            // 脚本路径中包含formattedScriptPath时从该处截取, 否则使用formattedScriptPath并补全后缀
            int p = scriptPath.lastIndexOf(formattedScriptPath);
            String requestPath;
            if (p != -1) {
                requestPath = scriptPath.substring(scriptPath.lastIndexOf(formattedScriptPath));
            } else {
                requestPath = formattedScriptPath;
                if (abbreviateSuffix != null) {
                    requestPath = requestPath + abbreviateSuffix;
                }
            }
            ByteSeekableByteChannel bc = new ByteSeekableByteChannel(
                    requestPath,
                    abbreviateSuffix,
                    lookupPath.toString(),
                    originalScript,
                    compiledScript,
                    tscCompiled,
                    version);
            // 非debug模式, 添加缓存
            if (!debug) {
                // 添加短缓存
                cache.put(formattedScriptPath, bc);
                // 添加长缓存
                if (isGlobalPath && !formattedFilePath.equals(formattedScriptPath)) {
                    // The long-cache entry under the requested path is added only when that path
                    // differs from the resolved key, so both keys point at one channel.
                    cache.put(formattedFilePath, bc);
                }
            }
            // Linking the two paths in ScriptVersionManager also happens in debug mode, as does
            // setting the version below.
            if (isGlobalPath && !formattedFilePath.equals(formattedScriptPath)) {
                ScriptVersionManager.setSamePath(formattedFilePath, formattedScriptPath, libModules);
            }
            // 设置版本
            ScriptVersionManager.setVersion(formattedScriptPath, version, libModules);
            // Unlike a cache hit, a fresh load returns the channel instance itself, which is the
            // same object stored in the cache when debug is off.
            return bc;
        }
    }

    @Override
    public DirectoryStream<Path> newDirectoryStream(Path dir, DirectoryStream.Filter<? super Path> filter) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Path toAbsolutePath(Path path) {
        // Every path is resolved against "/" and normalised, e.g. "a/../b.ts" becomes "/b.ts";
        // toRealPath gives the same result, so no links are followed.
        return Paths.get("/").resolve(path).normalize();
    }

    @Override
    public Path toRealPath(Path path, LinkOption... linkOptions) throws IOException {
        return toAbsolutePath(path);
    }

    @Override
    public Map<String, Object> readAttributes(Path path, String attributes, LinkOption... options) throws IOException {
        // Every path reports itself as a regular file, whatever attributes are asked for.
        return Collections.singletonMap("isRegularFile", true);
    }

    @Override
    public String getSeparator() {
        return "/";
    }

    @Override
    public String getMimeType(Path path) {
        // Every path is reported as a JavaScript module, including .ts and .d.ts paths.
        return "application/javascript+module";
    }
}
