/*
 * Single-method functional type, so any no-argument lambda or method reference can stand in for
 * it.
 */
package kd.sdk.kingscript.types.function;

/**
 * 无参数无返回值的回调
 */
@FunctionalInterface
public interface Handler0 {

    void accept();
}
