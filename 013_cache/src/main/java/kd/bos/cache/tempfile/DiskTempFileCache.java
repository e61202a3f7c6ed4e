/*
 * Keeps each temp file in a folder named by its id under a root folder, with the data file next to
 * an expiry marker file. store writes both, and load checks the marker before it returns the first
 * other file in the folder. delete empties the folder and then removes it. An expired entry is
 * deleted only when load meets it.
 */
package kd.bos.cache.tempfile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * Temp files on local disk (tempfile.cachetype=disk): &lt;tempfile.disk.dir&gt;/&lt;id&gt;/&lt;filename&gt;,
 * with the expiry time (epoch ms) in &lt;id&gt;/.expire. The folder defaults to
 * ${java.io.tmpdir}/kd-tempfile.
 */
public class DiskTempFileCache extends StoredTempFileCache {

	private static final String EXPIRE_FILE = ".expire";

	@Override
	protected String getConfigKey() {
		return "tempfile.disk";
	}

	private File getDir(String id) {
		String root = System.getProperty("tempfile.disk.dir", System.getProperty("java.io.tmpdir") + "/kd-tempfile");
		// new File(id).getName() keeps only the last path segment, so an id such as a/b resolves
		// to <root>/b.
		return new File(root, new File(id).getName());
	}

	@Override
	protected void store(String id, String filename, byte[] data, int timeout) {
		File dir = getDir(id);
		try {
			Files.createDirectories(dir.toPath());
			// The file name is cut to its last segment the same way. A second store under the same
			// id with another name would leave two data files in the folder.
			Files.write(new File(dir, new File(filename).getName()).toPath(), data);
			// timeout is in seconds, so 60 gives now + 60000 ms, while 0 or a negative value gives
			// Long.MAX_VALUE, which never expires. The 1000L multiplier keeps the product in long
			// arithmetic so it does not overflow int.
			long expire = timeout > 0 ? System.currentTimeMillis() + timeout * 1000L : Long.MAX_VALUE;
			// The marker is written after the data, and load checks the marker first, so a new
			// entry is not seen before its data is on disk.
			Files.write(new File(dir, EXPIRE_FILE).toPath(), String.valueOf(expire).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new KDException(e, BosErrorCode.uploadFailed);
		}
	}

	@Override
	protected Content load(String id) {
		File dir = getDir(id);
		File expireFile = new File(dir, EXPIRE_FILE);
		if (!expireFile.isFile()) {
			return null;
		}
		try {
			long expire = Long.parseLong(new String(Files.readAllBytes(expireFile.toPath()), StandardCharsets.UTF_8).trim());
			if (expire < System.currentTimeMillis()) {
				delete(id);
				return null;
			}
			// Excluding the marker leaves the stored file. If several files are present, listFiles
			// order decides which one is returned.
			File[] files = dir.listFiles(f -> !EXPIRE_FILE.equals(f.getName()));
			if (files == null || files.length == 0) {
				return null;
			}
			return content(files[0].getName(), Files.readAllBytes(files[0].toPath()));
		} catch (IOException e) {
			throw new KDException(e, BosErrorCode.downloadFailed);
		}
	}

	@Override
	protected void delete(String id) {
		File dir = getDir(id);
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				// Delete results are ignored. If a file cannot be removed, the folder deletion
				// below also fails without any error.
				f.delete();
			}
		}
		dir.delete();
	}
}
