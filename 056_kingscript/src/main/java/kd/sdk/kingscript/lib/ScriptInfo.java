/*
 * Immutable pair of script source text and its version, with a flag recording whether that version
 * is fixed.
 */
package kd.sdk.kingscript.lib;

public final class ScriptInfo {

    /**
     * The only way to set constVersion to true; the public constructor always leaves it false.
     */
    public static ScriptInfo constVersion(String script, String version) {
        return new ScriptInfo(script, version, true);
    }

    public ScriptInfo(String script, String version) {
        this(script, version, false);
    }

    private ScriptInfo(String script, String version, boolean constVersion) {
        this.script = script;
        this.version = version;
        this.constVersion = constVersion;
    }

    private final String version;

    private final String script;

    private final boolean constVersion;

    public String getVersion() {
        return version;
    }

    public String getScript() {
        return script;
    }

    public boolean isConstVersion() {
        return constVersion;
    }

    @Override
    public String toString() {
        return "ScriptInfo{" +
                "script='" + script + '\'' +
                ", version='" + version + '\'' +
                ", constVersion=" + constVersion +
                '}';
    }
}
