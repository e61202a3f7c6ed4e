/*
 * Pairs each transpile target with whether ES module syntax is kept and with the preset name it
 * applies last: ES5 turns modules into CommonJS exports, and ES6 keeps them.
 */
package kd.sdk.kingscript.transpiler;

/**
 * 转译目标版本: 是否支持 ES 模块, 以及最后应用的 Babel 预设
 */
public enum TargetVersion {
    /**
     * ES5 with CommonJS exports.
     */
    ES5(false, "es2015"),
    /**
     * ES2015 and later, keeping ES modules.
     */
    ES6(true, "es2016");

    private final boolean supportEMS;
    private final String preset;

    TargetVersion(boolean supportEMS, String preset) {
        this.supportEMS = supportEMS;
        this.preset = preset;
    }

    public boolean isSupportEMS() {
        return supportEMS;
    }

    public String getPreset() {
        return preset;
    }
}
