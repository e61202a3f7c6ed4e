/*
 * Empty Module implementation that carries the kd.bos.algox SDK module annotation.
 */
package kd.bos.algox;

import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

@SdkModule(name = "kd.bos.algox", desc = "分布式计算")
public class AlgoXModule implements Module {


}
