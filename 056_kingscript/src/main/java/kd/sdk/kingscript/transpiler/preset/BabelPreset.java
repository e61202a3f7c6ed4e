package kd.sdk.kingscript.transpiler.preset;

import org.graalvm.polyglot.Source;

/**
 * Babel Preset
 *
 */
public interface BabelPreset {
    /**
     * Get the name of the babel preset  
     * 
     * @return preset name
     */
    String getName();

    /**
     * Get a polyglot source represented by the current babel preset
     * 
     * @return polyglot source
     */
    Source getSource();

}
