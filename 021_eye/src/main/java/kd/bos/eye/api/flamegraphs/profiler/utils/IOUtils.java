/*
 * Thin forwards to commons-io, so the flame graph code has one place for copying, reading and
 * closing streams.
 */
package kd.bos.eye.api.flamegraphs.profiler.utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stream helpers of the flame graphs, handed on to commons-io.
 */
public class IOUtils {

	/**
	 * Uses copyLarge, whose long count stays correct for streams past 2 GB; neither stream is
	 * closed here.
	 */
	public static long copy(InputStream in, OutputStream out) throws IOException {
		return org.apache.commons.io.IOUtils.copyLarge(in, out);
	}

	/**
	 * The stream's content as UTF-8 text.
	 */
	public static String toString(InputStream in) throws IOException {
		return org.apache.commons.io.IOUtils.toString(in, StandardCharsets.UTF_8);
	}

	/**
	 * Closes quietly; null is ignored.
	 */
	public static void close(Closeable closeable) {
		org.apache.commons.io.IOUtils.closeQuietly(closeable);
	}
}
