/*
 * Names the shared engine pools; DEFAULT is the only one.
 */
package kd.sdk.kingscript.pool;

/**
 * 通用引擎池名称
 */
public enum CommonPoolNames {
    DEFAULT
}
