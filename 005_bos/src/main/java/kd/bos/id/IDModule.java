/*
 * Declares the kd.bos.id SDK module, described as distributed ID, without members.
 */
package kd.bos.id;

import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

@SdkModule(name = "kd.bos.id", desc = "分布式ID")
public class IDModule implements Module {

}
