package kd.sdk.kingscript.listener;

import kd.sdk.kingscript.engine.KingScriptEngine;

/**
 * 脚本引擎生命周期事件，目前只有结束事件
 */
public interface EngineListener {

    /**
     * 当脚本引擎关闭时调用。
     */
    void onClosed(KingScriptEngine engine);
}
