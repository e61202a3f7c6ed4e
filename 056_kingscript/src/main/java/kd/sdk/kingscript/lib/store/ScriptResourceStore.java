/*
 * Loads scripts bundled as classpath resources under a root folder, which defaults to /script/.
 * Each script path is appended to that normalised root and resolved through this class's
 * getResource. Loaded text is read as UTF-8, and its version is derived from the content. Module
 * type listing is not supported and always yields an empty list.
 */
package kd.sdk.kingscript.lib.store;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.lib.ScriptInfo;

/**
 * 默认的脚本打包资源存储，用户需要将 js 以 classpath 资源路径打包使用
 */
public final class ScriptResourceStore implements ScriptStore {

    private final String resourceRootPath;

    public ScriptResourceStore() {
        this("/script/");
    }

    public ScriptResourceStore(String resourceRootPath) {
        // Normalises the root to forward slashes with a leading and trailing slash. For example,
        // "lib\\js" becomes "/lib/js/", so a concatenated path such as "a.js" gives
        // "/lib/js/a.js".
        resourceRootPath = resourceRootPath.replace('\\', '/');
        if (!resourceRootPath.startsWith("/")) {
            resourceRootPath = "/" + resourceRootPath;
        }
        if (!resourceRootPath.endsWith("/")) {
            resourceRootPath = resourceRootPath + '/';
        }
        this.resourceRootPath = resourceRootPath;
    }

    @Override
    public int exists(String... paths) {
        for (int i = 0, pathsLength = paths.length; i < pathsLength; i++) {
            String path = paths[i];
            // The leading slash makes getResource treat the name as absolute on the classpath, not
            // relative to this class's package.
            if (ScriptResourceStore.class.getResource(resourceRootPath + path) != null) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public ScriptInfo load(String path) {
        InputStream is = ScriptResourceStore.class.getResourceAsStream(resourceRootPath + path);
        // A missing resource gives null here, not an exception.
        if (is == null) {
            return null;
        } else {
            try (InputStreamReader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
                StringBuilder script = new StringBuilder(1024);
                int len;
                char[] buf = new char[1024];
                while ((len = reader.read(buf)) != -1) {
                    script.append(buf, 0, len);
                }
                // The version combines length and hashCode, so a script of 120 characters with
                // hash 42 gets "v120_42", and changed content normally gives a new version.
                return new ScriptInfo(script.toString(), "v" + script.length() + '_' + script.hashCode());
            } catch (IOException e) {
                throw new ScriptException("Read script resource error: " + resourceRootPath + path, e);
            }
        }
    }

    @Override
    public List<String> listModuleTypes(String... modules) {
        return Collections.emptyList();
    }
}
