/*
 * Turns the given project directory paths into library modules, built lazily on the first
 * getLibModules call and then reused. Paths that do not exist or are not directories are skipped
 * silently. Each remaining module is rooted at the directory's canonical path, with its scripts
 * read from the src/script subfolder.
 */
package kd.sdk.kingscript.lib.provider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.sdk.kingscript.lib.LibModule;
import kd.sdk.kingscript.util.FileUtil;

/**
 * 使用脚本开发工程目录作为仓库目录
 */
public class ScriptProjectModuleProvider implements LibModuleProvider {
    public static final String PROJECT_SRC_SCRIPT_PATH = "src/script";
    private List<LibModule> modules;

    private final String[] projectPaths;

    public ScriptProjectModuleProvider(String... projectPaths) {
        this.projectPaths = projectPaths;
    }

    @Override
    public List<LibModule> getLibModules() {
        // The list is not rebuilt if projectPaths has changed after the first call. With no valid
        // paths, the cached list is empty rather than null.
        if (modules == null) {
            modules = Collections.unmodifiableList(createProjectLibModules());
        }
        return modules;
    }

    private List<LibModule> createProjectLibModules() {
        List<LibModule> ret = new ArrayList<>(projectPaths.length);
        for (String path : projectPaths) {
            File file = new File(path);
            if (file.exists() && file.isDirectory()) {
                LibModule module = new LibModule(FileUtil.getCanonicalPath(file));
                module.setScriptPath(PROJECT_SRC_SCRIPT_PATH);
                ret.add(module);
            }
        }
        return ret;
    }
}
