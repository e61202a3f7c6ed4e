/*
 * Declares kd.bos.exception as an SDK module through the SdkModule annotation; the class has no
 * body.
 */
package kd.bos.exception;

import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

@SdkModule(name = "kd.bos.exception", desc = "系统异常")
public class ExceptionModule implements Module {
}
