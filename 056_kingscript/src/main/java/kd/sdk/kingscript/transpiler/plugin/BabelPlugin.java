package kd.sdk.kingscript.transpiler.plugin;

import org.graalvm.polyglot.Source;

/**
 * Babel Plugin
 *
 */
public interface BabelPlugin {
    /**
     * Get the name of the babel plugin    
     * 
     * @return plugin name
     */
    String getName();

    /**
     * Get a polyglot source represented by the current babel plugin
     * 
     * @return polyglot source
     */
    Source getSource();

}
