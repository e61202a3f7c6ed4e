/*
 * Declares the kd.bos.dts SDK module through its annotation, with no members.
 */
package kd.bos.dts;

import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

@SdkModule(name = "kd.bos.dts", desc = "数据同步")
public class DtsModule implements Module{
}
