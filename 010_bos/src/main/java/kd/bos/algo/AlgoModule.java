package kd.bos.algo;

import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

/**
 * 内存计算管理单元<br>
 * 
 */
@SdkModule(name = "kd.bos.algo", desc = "内存计算")
public class AlgoModule implements Module {
}
