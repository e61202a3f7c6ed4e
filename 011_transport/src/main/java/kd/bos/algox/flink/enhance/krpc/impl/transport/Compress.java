/*
 * Names one compression scheme; its name is the only part of this contract.
 */
package kd.bos.algox.flink.enhance.krpc.impl.transport;

// 压缩方案
public interface Compress {

    String getName();

}
