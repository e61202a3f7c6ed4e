/*
 * Shared helpers for temp-file caches. makeUrl builds a relative download URL from a config key
 * and an id. parseUrl and decodeConfigKey reverse it, so a URL returned by a save can later be fed
 * back to find the stored id. createId gives a random id, and doZip copies one stream into one zip
 * entry.
 */
package kd.bos.cache.tempfile;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;

/**
 * 临时文件缓存的公共部分：下载地址 tempfile/download.do?configKey=...&id=... 的生成与解析、标识和压缩条目
 */
public abstract class BaseTempFileCache {

	protected static final String DOWNLOAD_PATH = "tempfile/download.do";

	/**
	 * 解析下载地址（可带前缀），id 已解码，configKey 保持编码，由 decodeConfigKey 解码
	 */
	protected Map<String, String> parseUrl(String url) {
		Map<String, String> m = new HashMap<>();
		String query = url.substring(url.indexOf('?') + 1);
		for (String param : query.split("&")) {
			int i = param.indexOf('=');
			// i > 0 skips parameters without '=' and ones with an empty name. A repeated name
			// keeps its last value.
			if (i > 0) {
				m.put(param.substring(0, i), param.substring(i + 1));
			}
		}
		if (m.get("id") != null) {
			// Only id is decoded here: makeUrl("k", "a b") writes id=a+b, and this reads it back
			// as "a b".
			m.put("id", decode(m.get("id")));
		}
		return m;
	}

	protected String makeUrl(String configKey, String id) {
		return DOWNLOAD_PATH + "?configKey=" + encode(configKey) + "&id=" + encode(id);
	}

	protected String decodeConfigKey(String configKey) {
		return configKey == null ? null : decode(configKey);
	}

	protected String createId() {
		// Removing the dashes leaves 32 hex characters, which URLEncoder leaves unchanged and
		// which hold no path separator.
		return UUID.randomUUID().toString().replace("-", "");
	}

	protected void doZip(InputStream in, ZipOutputStream zos, String name) throws IOException {
		zos.putNextEntry(new ZipEntry(name));
		byte[] buffer = new byte[8192];
		int len;
		// Reads to end of stream. The caller still owns in and zos and must close them.
		while ((len = in.read(buffer)) != -1) {
			zos.write(buffer, 0, len);
		}
		zos.closeEntry();
	}

	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}
}
