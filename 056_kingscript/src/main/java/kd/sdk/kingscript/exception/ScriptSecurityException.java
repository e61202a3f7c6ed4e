/*
 * A ScriptException whose message describes the script security rule that was broken.
 */
package kd.sdk.kingscript.exception;

/**
 * 脚本违反安全规则
 */
public class ScriptSecurityException extends ScriptException {

    public ScriptSecurityException(String message) {
        super(message);
    }
}
