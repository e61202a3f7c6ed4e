package kd.sdk.kingscript.engine.bindings;

import kd.sdk.kingscript.types.ScriptValue;

/**
 * 引擎的全部绑定, 以及最近一次执行的导出对象
 */
public interface ScriptBindings extends ScriptBinding {

    /**
     * 最近一次 eval 的结果(模块执行时为模块的导出对象)
     */
    ScriptValue getExport();
}
