/*
 * Holds the single TypeScript preset, whose script is read from a class-path resource into a
 * GraalVM Source when the class is initialized.
 */
package kd.sdk.kingscript.transpiler.preset;

import java.io.IOException;

import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.transpiler.TranspilerConst;

import org.graalvm.polyglot.Source;

/**
 * TypeScript 预设: 去掉类型, 保留其余语法
 */
public final class TypeScriptPreset implements BabelPreset {

    public static final String NAME = "kingscript-typescript";
    /**
     * Built during class initialization, so a load failure surfaces on first use of the class as
     * an ExceptionInInitializerError, with the ScriptException as its cause.
     */
    private static final TypeScriptPreset instance = new TypeScriptPreset();

    public static TypeScriptPreset getInstance() {
        return instance;
    }

    private final Source source;

    private TypeScriptPreset() {
        try {
            // A failure reading the resource, whether IOException or unchecked, is reported with
            // the resource name.
            source = Source.newBuilder("js", TypeScriptPreset.class.getResource(TranspilerConst.asset_babel_preset_ts)).build();
        } catch (IOException | RuntimeException e) {
            throw new ScriptException("Load " + TranspilerConst.asset_babel_preset_ts + " failed", e);
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Source getSource() {
        return source;
    }

    @Override
    public String toString() {
        return NAME;
    }
}
