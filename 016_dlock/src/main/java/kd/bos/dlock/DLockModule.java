package kd.bos.dlock;

import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

/**
 * 分布式锁模块
 */
@SdkModule(name = "kd.bos.dlock", desc = "分布式锁")
public class DLockModule implements Module {

}
