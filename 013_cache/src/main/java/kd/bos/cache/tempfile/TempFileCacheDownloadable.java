/*
 * Contract for reading back a temp file from the configKey and id of a download URL. Callers pass
 * either a servlet request, a parameter map, or the two values directly. Each call gives a Content
 * holding the file's size, stream and name.
 */
package kd.bos.cache.tempfile;

import java.io.InputStream;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 可下载的临时文件缓存：按下载地址的参数 configKey 和 id 取回文件
 */
public interface TempFileCacheDownloadable {

	Content download(HttpServletRequest request);

	Content download(Map<String, String> params);

	Content get(String configKey, String id);

	/**
	 * 下载的文件：大小、内容流和文件名
	 */
	class Content {
		/**
		 * Size is held apart from the stream, so a caller can know the length without reading the
		 * stream.
		 */
		private final long size;
		private final InputStream inputStream;
		private final String filename;

		public Content(long size, InputStream inputStream, String filename) {
			this.size = size;
			this.inputStream = inputStream;
			this.filename = filename;
		}

		public long getSize() {
			return size;
		}

		public InputStream getInputStream() {
			return inputStream;
		}

		public String getFilename() {
			return filename;
		}
	}
}
