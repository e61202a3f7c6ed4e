/*
 * Reads scripts straight from the local file system, resolving each path as a plain file. A loaded
 * script's version is taken from the library module of the engine running on the current thread.
 * Module type listings go through a LibFileSystem, which must be set with setLibFileSystem before
 * listModuleTypes is called.
 */
package kd.sdk.kingscript.lib.store;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import kd.sdk.kingscript.engine.KingScriptEngineImpl;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.lib.LibFileSystem;
import kd.sdk.kingscript.lib.LibModule;
import kd.sdk.kingscript.lib.ScriptInfo;
import kd.sdk.kingscript.util.FileUtil;

public final class ScriptFileStore implements ScriptStore {

    private LibFileSystem libFileSystem;

    void setLibFileSystem(LibFileSystem libFileSystem) {
        this.libFileSystem = libFileSystem;
    }

    @Override
    public boolean isFileStore() {
        return true;
    }

    @Override
    public int exists(String... paths) {
        // Returns the index of the first candidate that is an existing regular file. For example,
        // with ["a.js", "a/index.js"] where only the second exists, the result is 1. Directories
        // never match.
        for (int i = 0; i < paths.length; i++) {
            File file = new File(paths[i]);
            if (file.exists() && file.isFile()) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public ScriptInfo load(String path) {
        try {
            String script = FileUtil.readString(Paths.get(path));
            // The version stays empty when no engine is bound to the thread, for example when
            // loading outside script execution.
            String version = "";
            KingScriptEngineImpl engine = KingScriptEngineImpl.getCurrentEngineImpl();
            if (engine != null) {
                LibModule libModule = engine.getLibFileSystem().getLibFileSystemContext().getLibModule();
                version = libModule.getVersion();
            }
            return ScriptInfo.constVersion(script, version);
        } catch (IOException e) {
            // Read failures surface as the unchecked ScriptException, so callers do not handle
            // IOException.
            throw new ScriptException(e);
        }
    }

    @Override
    public List<String> listModuleTypes(String... modules) {
        List<String> list = new ArrayList<>(1024);
        for (String module : modules) {
            // Unknown module names are skipped, so the result holds types only from modules the
            // file system knows.
            LibModule libModule = libFileSystem.getLibModule(module);
            if (libModule != null) {
                list.addAll(libModule.listTypes());
            }
        }
        return list;
    }
}
