/*
 * Stores each key in one file named by the URL-encoded key. Write through cacheOutputStream and
 * close the stream; close stamps the expiry into the file's last-modified time. exists and getData
 * treat a file whose time is already past as absent and delete it. removeSamePrefixKeys deletes by
 * encoded file-name prefix.
 */
package kd.bos.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Key/value cache on local disk: one file per key under the folder of the system property
 * "bos.diskcache.dir" (default: java.io.tmpdir/bos-diskcache). A timeout in seconds (0 = none)
 * is kept in the file's last-modified time; an expired key reads as absent.
 */
public class DiskCacheUtils {

	private static File dir() {
		// The folder is resolved and created on every call, so a deleted folder comes back on next
		// use.
		File d = new File(System.getProperty("bos.diskcache.dir",
				new File(System.getProperty("java.io.tmpdir"), "bos-diskcache").getPath()));
		d.mkdirs();
		return d;
	}

	private static File file(String key) {
		try {
			// Encoding turns any key into a single file name. Example: "a/b c" becomes "a%2Fb+c".
			return new File(dir(), URLEncoder.encode(key, StandardCharsets.UTF_8.name()));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static OutputStream cacheOutputStream(String key, int timeoutSeconds) {
		File f = file(key);
		try {
			return new FileOutputStream(f) {
				@Override
				public void close() throws IOException {
					super.close();
					// The expiry is set only at close, counted from that moment. A timeout of 0 or
					// less means about 100 years ahead. Example: 60 gives now+60000 ms. A file
					// whose stream was never closed keeps its write time, which is past, so it
					// reads as expired.
					f.setLastModified(timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : System.currentTimeMillis() + 100L * 365 * 24 * 3600 * 1000);
				}
			};
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static InputStream getData(String key) {
		// Gives null for a missing key and for an expired one, which exists has just deleted.
		if (!exists(key)) {
			return null;
		}
		try {
			return new FileInputStream(file(key));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static boolean exists(String key) {
		File f = file(key);
		if (!f.isFile()) {
			return false;
		}
		// Expiry is checked only on read. An expired file stays on disk until some exists call
		// meets it.
		if (f.lastModified() < System.currentTimeMillis()) {
			f.delete();
			return false;
		}
		return true;
	}

	/**
	 * @return whether any key was removed
	 */
	public static boolean removeSamePrefixKeys(String prefix) {
		// The prefix is encoded the same way as the keys. URLEncoder encodes each character on its
		// own, so "user:" becomes "user%3A" and matches "user%3A1". Only successful deletes are
		// counted.
		String p = file(prefix).getName();
		int n = 0;
		File[] files = dir().listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.getName().startsWith(p) && f.delete()) {
					n++;
				}
			}
		}
		return n > 0;
	}
}
