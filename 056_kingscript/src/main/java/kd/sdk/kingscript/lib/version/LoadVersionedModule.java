/*
 * Returns the ES module record for a source, reusing one record per versioned source name. A
 * canonical path, derived from the source path, maps through a global cache to the last versioned
 * name seen for it. When a new name appears, the record kept under the old name is removed from
 * the module map before the record for the new name is fetched or created.
 */
package kd.sdk.kingscript.lib.version;

import com.oracle.truffle.api.source.Source;
import com.oracle.truffle.js.runtime.objects.JSModuleData;
import com.oracle.truffle.js.runtime.objects.JSModuleLoader;
import com.oracle.truffle.js.runtime.objects.JSModuleRecord;

import java.util.Map;

import kd.sdk.kingscript.engine.GlobalCache;
import kd.sdk.kingscript.lib.ScriptPathFormat;

public final class LoadVersionedModule {
    public static JSModuleRecord loadModule(Source source, Map<String, JSModuleRecord> moduleMap, JSModuleData moduleData, JSModuleLoader moduleLoader) {
        // An uncached source gets a fresh record that is never put in the module map.
        if (!source.isCached()) {
            return new JSModuleRecord(moduleData, moduleLoader);
        }
        String canonicalPath = ScriptPathFormat.format(source.getPath(), null);
        String newVersionPath = source.getName();
        Map<String, String> esModuleLastVersionedPathMap = GlobalCache.get().getESModuleLastVersionedPathMap();
        synchronized (source) {
            String oldVersionPath = esModuleLastVersionedPathMap.get(canonicalPath);
            if (oldVersionPath == null) {
                esModuleLastVersionedPathMap.put(canonicalPath, newVersionPath);
            } else if (!oldVersionPath.equals(newVersionPath)) {
                //版本变化时移除旧版本的 module，避免无用的 module 长期占用内存。
                moduleMap.remove(oldVersionPath);
                esModuleLastVersionedPathMap.put(canonicalPath, newVersionPath);
            }
        }
        return moduleMap.computeIfAbsent(newVersionPath, key -> new JSModuleRecord(moduleData, moduleLoader));
    }
}
