/*
 * Implements the temp-file cache API on four subclass hooks: store, load and delete of whole files
 * by id, plus the config key written into URLs. Every save creates a fresh id, stores the bytes,
 * and returns either a URL from makeUrl or the configKey/id pair. Reads, exists, remove and
 * compress all parse the id back out of such a URL and then call load or delete. Input streams are
 * read fully into memory before storing, and a load returns the whole file as an in-memory stream.
 */
package kd.bos.cache.tempfile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.cache.TempFileCache;
import kd.bos.cache.TempFileOutput;
import kd.bos.context.RequestContext;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

import org.apache.tools.zip.ZipOutputStream;

/**
 * The temp-file cache contract over a store of whole files by id (Redis or disk).
 */
abstract class StoredTempFileCache extends BaseTempFileCache implements TempFileCache, TempFileCacheDownloadable {

	/**
	 * Written into every URL and save result. get ignores it, so only this instance's store is
	 * searched.
	 */
	protected abstract String getConfigKey();

	protected abstract void store(String id, String filename, byte[] data, int timeout);

	/**
	 * @return the file, or null when it is absent or expired
	 */
	protected abstract Content load(String id);

	protected abstract void delete(String id);

	@Override
	public String saveAsUrl(String fileName, InputStream source, int timeout) {
		// The stream is read to its end but not closed, so the caller keeps ownership of it.
		return saveAsUrl(fileName, readAll(source), timeout);
	}

	@Override
	public String saveAsUrl(String fileName, byte[] source, int timeout) {
		// A new random id on every call means that saving the same name twice keeps two separate
		// files.
		String id = createId();
		store(id, fileName, source, timeout);
		return makeUrl(getConfigKey(), id);
	}

	@Override
	public String saveAsFullUrl(String fileName, InputStream source, int timeout) {
		return getUrlPrefix() + saveAsUrl(fileName, source, timeout);
	}

	@Override
	public String saveAsFullUrl(String fileName, byte[] source, int timeout) {
		return getUrlPrefix() + saveAsUrl(fileName, source, timeout);
	}

	private String getUrlPrefix() {
		RequestContext rc = RequestContext.get();
		if (rc != null && rc.getClientFullContextPath() != null) {
			String prefix = rc.getClientFullContextPath();
			return prefix.endsWith("/") ? prefix : prefix + "/";
		}
		throw new KDException(BosErrorCode.storageFileSaveFailed, "Can't saveAsFullUrl() in not web request, use saveAsUrl() instead.");
	}

	@Override
	public Map<String, String> save(String filename, InputStream source, int timeout) {
		return save(filename, readAll(source), timeout);
	}

	@Override
	public Map<String, String> save(String filename, byte[] source, int timeout) {
		String id = createId();
		store(id, filename, source, timeout);
		// The keys match the ones download(Map) reads back.
		Map<String, String> m = new HashMap<>(4);
		m.put("configKey", getConfigKey());
		m.put("id", id);
		return m;
	}

	@Override
	public TempFileOutput newOutput(String filename, int timeout) {
		// Everything written is buffered in memory, and nothing reaches the store until saveAsUrl
		// or flush is called.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		return new TempFileOutput() {
			@Override
			public void write(byte[] source) {
				out.write(source, 0, source.length);
			}

			@Override
			public void write(byte[] source, int off, int length) {
				out.write(source, off, length);
			}

			@Override
			public String saveAsUrl() {
				// The buffer is never reset. Each call stores it under a new id, so a second call
				// returns another URL holding all bytes written so far.
				return StoredTempFileCache.this.saveAsUrl(filename, out.toByteArray(), timeout);
			}

			@Override
			public String flush() {
				// flush behaves exactly like saveAsUrl.
				return saveAsUrl();
			}
		};
	}

	@Override
	public InputStream getInputStream(String url) {
		// An absent or expired file gives null rather than an exception.
		Content content = load(parseUrl(url).get("id"));
		return content == null ? null : content.getInputStream();
	}

	@Override
	public boolean exists(String url) {
		// Loads the whole file just to answer. For the disk store, this call also deletes an
		// expired entry.
		return load(parseUrl(url).get("id")) != null;
	}

	@Override
	public void remove(String url) {
		delete(parseUrl(url).get("id"));
	}

	@Override
	public String compress(String type, String[] ids, int expires) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(out)) {
			for (String url : ids) {
				Content content = load(parseUrl(url).get("id"));
				// One missing file aborts the whole archive, and nothing is stored in that case.
				if (content == null) {
					throw new KDException(BosErrorCode.downloadFailed, "temp file not found: " + url);
				}
				try (InputStream in = content.getInputStream()) {
					// Each entry is named by the file name stored with it.
					doZip(in, zos, content.getFilename());
				}
			}
		} catch (IOException e) {
			throw new KDException(e, BosErrorCode.uploadFailed);
		}
		// This runs after try-with-resources has closed zos, so the zip's central directory is
		// already in out. The archive is saved as a new temp file named by type, with expires as
		// its timeout.
		return saveAsUrl(type, out.toByteArray(), expires);
	}

	@Deprecated
	@Override
	public String filesZip(String type, String[] ids, int expires) {
		return compress(type, ids, expires);
	}

	@Override
	public Content download(HttpServletRequest request) {
		return get(decodeConfigKey(request.getParameter("configKey")), request.getParameter("id"));
	}

	@Override
	public Content download(Map<String, String> params) {
		return get(decodeConfigKey(params.get("configKey")), params.get("id"));
	}

	@Override
	public Content get(String configKey, String id) {
		// configKey is not used; the lookup goes by id alone.
		return load(id);
	}

	protected static Content content(String filename, byte[] data) {
		// The size is the byte count of the loaded data.
		return new Content(data.length, new ByteArrayInputStream(data), filename);
	}

	private static byte[] readAll(InputStream in) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			// The loop stops on -1 and also on a read that returns 0 bytes.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} catch (IOException e) {
			throw new KDException(e, BosErrorCode.uploadFailed);
		}
	}
}
