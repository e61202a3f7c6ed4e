/*
 * Turns TypeScript source into a TransResult. Instances are built from script options or from a
 * prototype, and close is narrowed to throw no checked exception, so try-with-resources needs no
 * catch.
 */
package kd.sdk.kingscript.transpiler;

import kd.sdk.kingscript.engine.ScriptOptions;

/**
 * TypeScript 转译器(Babel)
 */
public interface BabelTranspiler extends AutoCloseable {

    static BabelTranspiler create(ScriptOptions options) {
        return BabelTranspilerImpl.create(options);
    }

    /**
     * A new transpiler with the prototype's configuration.
     */
    static BabelTranspiler create(BabelTranspiler protoTranspiler) {
        return BabelTranspilerImpl.create(protoTranspiler);
    }

    TransResult trans(String ts, boolean debugMode);

    @Override
    void close();
}
