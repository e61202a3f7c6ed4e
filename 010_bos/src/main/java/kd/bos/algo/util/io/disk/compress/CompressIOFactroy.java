/*
 * Picks the codec for spill files: a compressType equal to "gzip" in any letter case gives gzip
 * streams, and any other value, null included, gives plain channel I/O.
 */
package kd.bos.algo.util.io.disk.compress;

import java.nio.channels.FileChannel;

public class CompressIOFactroy {

	public static CompressWriter getWriter(String compressType, FileChannel fileChannel) {
		if ("gzip".equalsIgnoreCase(compressType)) {
			return new GzipWriter(fileChannel);
		} else {
			return new NormalWriter(fileChannel);
		}
	}

	public static CompressReader getReader(String compressType, FileChannel fileChannel) {
		if ("gzip".equalsIgnoreCase(compressType)) {
			return new GzipReader(fileChannel);
		} else {
			return new NormalReader(fileChannel);
		}
	}

}
