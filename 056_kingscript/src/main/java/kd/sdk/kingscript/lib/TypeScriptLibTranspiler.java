package kd.sdk.kingscript.lib;

/**
 * Implementations return JavaScript for the given module's TypeScript source.
 */
public interface TypeScriptLibTranspiler {

    /**
     * typescript to js
     * @param name module full name
     * @param tsSource ts source file
     * @return js source
     */
    String trans(String name, String tsSource);
}
