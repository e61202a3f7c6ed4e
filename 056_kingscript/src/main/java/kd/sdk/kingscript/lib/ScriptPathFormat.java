/*
 * Turns a script's file path into a module-style name, dropping any directory before node_modules,
 * script_modules or src/script, then any "/index" entry name or .ts/.js extension.
 */
package kd.sdk.kingscript.lib;

import java.util.Collection;

public final class ScriptPathFormat {

    private final static String script_modules_dir = "script_modules/";
    private final static int script_modules_dir_len = script_modules_dir.length();
    private final static String project_src_script_path = "src/script/";
    private final static int project_src_script_path_len = project_src_script_path.length();

    /**
     * format script path into module name
     *
     * eg :
     *  @param scriptPath /aaa/node_modules/@cosmic/bos-script/index.js
     *  @return @cosmic/bos-script
     *
     *  scriptPath /aaa/script_modules/@formbos/math/decimal.js
     *  @return @formbos/math/decimal
     *
     *  scriptPath /aaa/src/script/bill/xx/xx.ts
     *  @return xxx-demo/bill/xx/xx
     *
     * @param libModules lib modules
     */
    public static String format(String scriptPath, Collection<LibModule> libModules) {
        scriptPath = scriptPath.replace('\\', '/');
        int p = scriptPath.indexOf("node_modules/");
        if (p != -1) {
            // Adding 12 keeps the slash after "node_modules", so
            // "/aaa/node_modules/@cosmic/x/index.js" becomes "/@cosmic/x/index.js"; the leading
            // "/@" check below then drops that slash.
            scriptPath = scriptPath.substring(p + 12);
        } else {
            p = scriptPath.indexOf(script_modules_dir);
            if (p != -1) {
                scriptPath = scriptPath.substring(p + script_modules_dir_len);
            } else {
                p = scriptPath.indexOf(project_src_script_path);
                if (p != -1) {
                    boolean findProjectModule = false;
                    if (libModules != null) {
                        for (LibModule libModule : libModules) {
                            if (libModule.isDevMode()) {
                                // Only a dev-mode module that can resolve the path claims it, and
                                // the first such module in iteration order wins.
                                if (libModule.tryLookupPath(scriptPath) != null) {
                                    findProjectModule = true;
                                    scriptPath = libModule.getName() + '/' + scriptPath.substring(p + project_src_script_path_len);
                                    break;
                                }
                            }
                        }
                    }
                    if (!findProjectModule) {
                        // With no owning dev-mode module, the result keeps its "src/script/"
                        // prefix.
                        scriptPath = scriptPath.substring(p);
                    }
                }
            }
        }
        if (scriptPath.startsWith("/@")) {
            scriptPath = scriptPath.substring(1);
        }
        // 9 is the length of "/index.ts" or "/index.js", so "@cosmic/x/index.js" becomes
        // "@cosmic/x".
        if (scriptPath.endsWith("/index.ts") || scriptPath.endsWith("/index.js")) {
            scriptPath = scriptPath.substring(0, scriptPath.length() - 9);
        } else if (scriptPath.endsWith("/index")) {
            scriptPath = scriptPath.substring(0, scriptPath.length() - 6);
        } else if (scriptPath.endsWith(".ts") || scriptPath.endsWith(".js")) {
            scriptPath = scriptPath.substring(0, scriptPath.length() - 3);
        }
        return scriptPath;
    }
}
