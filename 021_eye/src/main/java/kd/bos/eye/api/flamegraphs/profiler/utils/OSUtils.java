/*
 * Reads os.name and os.arch once at class load, lower-cased with Locale.ROOT so matching ignores
 * the default locale; a missing property becomes empty text, and every test then answers false.
 */
package kd.bos.eye.api.flamegraphs.profiler.utils;

import java.util.Locale;

/**
 * The operating system and architecture of this JVM.
 */
public class OSUtils {

	private static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
	private static final String ARCH = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);

	public static boolean isLinux() {
		return OS.startsWith("linux");
	}

	public static boolean isMac() {
		return OS.startsWith("mac") || OS.startsWith("darwin");
	}

	public static boolean isArm64() {
		return "aarch64".equals(ARCH) || "arm64".equals(ARCH);
	}
}
