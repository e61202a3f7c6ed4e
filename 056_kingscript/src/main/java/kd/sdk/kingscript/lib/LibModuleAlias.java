/*
 * Looks up a module's alias in a system property of comma-separated name=alias pairs, which is
 * read again on every call.
 */
package kd.sdk.kingscript.lib;

import kd.sdk.kingscript.config.ConfigurableItem;

/**
 * 模块别名: 导入时可以用别名代替模块名
 */
final class LibModuleAlias {

    @ConfigurableItem(desc = "模块别名, 格式 name=alias, 逗号分隔")
    static final String CONFIG_ALIAS = "kingscript.lib.module.alias";

    /**
     * The alias configured for the module name, or null.
     */
    static String getAlias(String name) {
        for (String item : System.getProperty(CONFIG_ALIAS, "").split(",")) {
            int p = item.indexOf('=');
            // p > 0 skips items that have no '=' or an empty name; the first match wins, so with
            // "a=x,a=y" the alias of "a" is "x".
            if (p > 0 && item.substring(0, p).trim().equals(name)) {
                return item.substring(p + 1).trim();
            }
        }
        return null;
    }
}
