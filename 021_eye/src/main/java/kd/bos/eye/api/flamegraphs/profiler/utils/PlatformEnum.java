/*
 * Operating system kinds: Windows, Linux, macOS, or UNKNOWN.
 */
package kd.bos.eye.api.flamegraphs.profiler.utils;

/**
 * 操作系统类别枚举
 */
public enum PlatformEnum {
    WINDOWS, LINUX, MACOSX, UNKNOWN
}
