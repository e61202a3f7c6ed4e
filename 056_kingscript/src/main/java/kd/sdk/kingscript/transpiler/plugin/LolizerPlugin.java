/*
 * Defines the "lolizer" babel plugin, whose script is a classpath resource resolved relative to
 * this class.
 */
package kd.sdk.kingscript.transpiler.plugin;

import kd.sdk.kingscript.transpiler.TranspilerConst;

/**
 * lolizer plugin
 *
 */
public class LolizerPlugin extends AbstractBabelPlugin {

    public LolizerPlugin() {
        super("lolizer", LolizerPlugin.class.getResource(TranspilerConst.asset_babel_plugin_lolizer));
    }

}
