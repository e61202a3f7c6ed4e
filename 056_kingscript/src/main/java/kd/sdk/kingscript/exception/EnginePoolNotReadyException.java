/*
 * A ScriptException thrown when the engine pool is used before its initialization has finished.
 */
package kd.sdk.kingscript.exception;

/**
 * 引擎池尚未就绪(初始化未完成)
 */
public class EnginePoolNotReadyException extends ScriptException {

    public EnginePoolNotReadyException(String message) {
        super(message);
    }
}
