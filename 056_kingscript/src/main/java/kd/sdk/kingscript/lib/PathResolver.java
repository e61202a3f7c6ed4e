/*
 * Splits an import path into a module name and the script path inside that module, and caches each
 * result in a concurrent map keyed by the path as given.
 */
package kd.sdk.kingscript.lib;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 将 import路径标准化
 */
final class PathResolver {
    private PathResolver(String moduleName, String scriptPath) {
        this.moduleName = moduleName;
        this.scriptPath = scriptPath;
    }

    final String moduleName;
    final String scriptPath;

    private final static Map<String, PathResolver> pathMap = new ConcurrentHashMap<>();

    /**
     * A plain get serves the common cached case; computeIfAbsent resolves each new path only once
     * even when threads race.
     */
    public static PathResolver resolve(String path) {
        PathResolver ret = pathMap.get(path);
        if (ret == null) {
            ret = pathMap.computeIfAbsent(path, PathResolver::doResolve);
        }
        return ret;
    }

    private static PathResolver doResolve(String path) {
        if (path.length() > 0 && path.charAt(0) == '/') {
            path = path.substring(1);
        }
        if (path.startsWith("./")) {
            return new PathResolver(null, path);
        }
        Path pp = Paths.get(path);
        int nameCount = pp.getNameCount();
        if (nameCount < 2) {
            return new PathResolver(null, path);
        }
        String moduleName;
        String scriptPath;
        if (nameCount >= 2 && path.charAt(0) == '@') {
            moduleName = pp.subpath(0, 2).toString().replace('\\', '/');
            if (nameCount > 2) {
                scriptPath = pp.subpath(2, nameCount).toString().replace('\\', '/');
            } else {
                // A scoped import with exactly two segments, such as "@a/b", names the module's
                // entry with an empty script path.
                scriptPath = "";
            }
        } else {
            moduleName = pp.getName(0).toString();
            scriptPath = pp.subpath(1, nameCount).toString().replace('\\', '/');
        }
        return new PathResolver(moduleName, scriptPath);
    }
}
