/*
 * Cost type names for engine and transpiler steps.
 */
package kd.sdk.kingscript.performance;

public enum EngineCostType {
    engine_init,
    engine_eval,
    engine_load_script,
    transpiler_init,
    transpiler_trans
}
