/*
 * Stores temporary files on a file server through TempfileService and hands back either a relative
 * "url:" string, a full URL, or a configKey/id map that points to the upload. Each upload gets a
 * server path under "tempfile" that encodes the expiry hour, tenant, account, a generated id and
 * the filename. Reads, existence checks and deletes parse such a URL back to its id. compress
 * fetches several stored files, zips them into a local temp file, uploads the zip and deletes the
 * local copy. Every public entry point first calls checkEnable, and write paths also call
 * checkTimeout.
 */
package kd.bos.cache.tempfile;

import com.google.common.io.ByteSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.cache.TempFileCache;
import kd.bos.cache.TempFileOutput;
import kd.bos.context.RequestContext;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.impl.TempfileService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.FileUtils;
import kd.bos.util.SystemProperties;

import org.apache.tools.zip.ZipOutputStream;

/**
 * Uses the parsing, id and zip helpers from BaseTempFileCache together with a single
 * TempfileService instance that all calls share.
 */
public class FileServerTempFileCache extends BaseTempFileCache implements TempFileCache, TempFileCacheDownloadable {

	/**
	 * Config key stored with every upload; save returns it in the map and makeUrl puts it into the
	 * URL.
	 */
	private static final String CONFIG_KEY = "tempfile.fileServer";
	private static final String TEMPFILE = "tempfile";
	/**
	 * Local staging folder for zip archives; getZipFilePath creates it on first use.
	 */
	private static final String ZIP_TEMP_DIR = SystemProperties.get("java.io.tmpdir") + "/ierpupload";
	private static final String PREFIX_URL = "url: ";
	private static final String PATH_PATTERN = "/%s/%s/%s/%s/%s/%s";
	/**
	 * Upper bound in seconds for checkTimeout: 28800 / 3600 = 8 hours.
	 */
	private static final int MAX_TIMEOUT = 28800;
	private static final String DEFAULT_USER_AGENT = "Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/85.0.4183.102 Safari/537.36";
	private static final Log LOGGER = LogFactory.getLog(FileServerTempFileCache.class);
    private final TempfileService tempfileService = new TempfileService();
    /**
     * Computed once when the object is built, so a later server-side change is not seen until a
     * new instance exists.
     */
    private boolean enable = tempfileService.supportTempfile();

    /**
    *使用文件流创建一个临时文件，返回临时文件下载地址
	* @param filename 文件名
	* @param in 文件流
	* @param timeout 超时间隔，单位秒，超过该时间文件清理工具会删除文件
	* @return 临时文件下载地址， 比如 url: /tempfile/2017121500/xxkj/10/GUID/filename.xxx
	*/
    @Override
	public String saveAsUrl(String filename, InputStream in, int timeout) {
    	checkEnable();
    	checkTimeout(timeout);
		try {
			// createPath gives the file server both the storage location and the expiry hour; the
			// service returns the id that later calls use.
			FileItem fileItem = new FileItem(filename, createPath(filename, timeout), in);
			String downloadUrl = tempfileService.upload(fileItem);
			// Any failure in path building, upload or URL formatting is rethrown as an
			// uploadFailed KDException.
			return makeUrl(CONFIG_KEY, downloadUrl);
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.uploadFailed);
		}
	}
    
    /**
    *使用字节数组创建一个临时文件，返回临时文件下载地址
	* @param filename 文件名
	* @param bytes 字节数组(文件内容)
	* @param timeout 超时间隔，单位秒，超过该时间文件清理工具会删除文件
	* @return 临时文件下载地址， 比如 url: /tempfile/2017121500/xxkj/10/GUID/filename.xxx
	*/
    @Override
	public String saveAsUrl(String filename, byte[] bytes, int timeout) {
    	checkEnable();
    	checkTimeout(timeout);
		InputStream in;
		try {
			in = ByteSource.wrap(bytes).openBufferedStream();
		} catch (IOException e) {
			throw new KDException(e, BosErrorCode.uploadFailed);
		}
		// The byte array is wrapped without copying it to disk and then goes through the stream
		// overload, which repeats the enable and timeout checks.
		return saveAsUrl(filename, in, timeout);
	}

    /**
     * 使用文件流创建一个临时文件，返回完整的临时文件下载地址
     * @param filename 文件名
     * @param in 文件流
     * @param timeout 超时间隔，单位秒，超过该时间文件清理工具会删除文件
     * @return 完整临时文件下载地址，http://host:port/tempfile/2017121500/xxkj/10/GUID/filename.xxx@url
     */
	@Override
	public String saveAsFullUrl(String filename, InputStream in, int timeout) {
		checkEnable();
		checkTimeout(timeout);
		// The relative URL is built first, then the web context path is put in front of it.
		String url = saveAsUrl(filename, in, timeout);
		return getUrlPrefix() + url;
	}

	/**
     * 使用字节数组创建一个临时文件，返回完整的临时文件下载地址
     * @param filename 文件名
     * @param bytes 字节数组内容
     * @param timeout 超时间隔，单位秒，超过该时间文件清理工具会删除文件
     * @return 完整临时文件下载地址，http://host:port/tempfile/2017121500/xxkj/10/GUID/filename.xxx@url
     */
	@Override
	public String saveAsFullUrl(String filename, byte[] bytes, int timeout) {
		checkEnable();
		checkTimeout(timeout);
		String url = saveAsUrl(filename, bytes, timeout);
		return getUrlPrefix() + url;
	}

    /**
     * 保持输入流为临时文件
     *
     * @param filename 文件名
     * @param in       文件流
     * @param timeout  超时间隔，单位秒，超过该时间文件清理工具会删除文件
     * @return 属性集合，包含两个属性configKey和id，其中id在kss或 file server中的id，比如：/tempfile/2017121500/xxkj/10/GUID/filename.xxx；configKey为 tempfile.kss或tempfile.fileServer
     */
	@Override
	public Map<String, String> save(String filename, InputStream in, int timeout) {
		checkEnable();
		checkTimeout(timeout);
		try {
			FileItem fileItem = new FileItem(filename, createPath(filename, timeout), in);
			String downloadUrl = tempfileService.upload(fileItem);
			// Returns only the configKey/id pair and no URL, for callers that store the reference
			// themselves.
			Map<String, String> items = new HashMap<>();
			items.put("configKey", CONFIG_KEY);
			items.put("id", downloadUrl);
			return items;
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.uploadFailed);
		}
	}

    /**
     * 保存二进制数组为临时文件
     *
     * @param filename 文件名
     * @param bytes    文件 content
     * @param timeout  超时间隔，单位秒，超过该时间文件清理工具会删除文件
     * @return 属性集合，包含两个属性configKey和id，其中id在kss或 file server中的id，比如：/tempfile/2017121500/xxkj/10/GUID/filename.xxx；configKey为 tempfile.kss或tempfile.fileServer
     */
	@Override
	public Map<String, String> save(String filename, byte[] bytes, int timeout) {
		checkEnable();
		checkTimeout(timeout);
		InputStream in;
		try {
			in = ByteSource.wrap(bytes).openBufferedStream();
		} catch (IOException e) {
			throw new KDException(e, BosErrorCode.uploadFailed);
		}
		return save(filename, in, timeout);
	}

    /**
    * 根据地址获取文件流
	* @param url 文件地址 url: /tempfile/xxxx yyyy表示过期时间, xxkj表示租户id, 10表示用户id, GUID表示唯一标识, filename.xxx表示文件全名
	* @return KD文件流
	*/
    @Override
	public InputStream getInputStream(String url) {
    	checkEnable();
		try {
			// parseUrl splits a "url: ..." string into configKey and id. The decoded configKey is
			// passed to get, but get here resolves the file by id alone.
			Map<String, String> m = parseUrl(url);
			String id = m.get("id");
			String configKey = m.get("configKey");
			configKey = decodeConfigKey(configKey);
			return get(configKey, id).getInputStream();
		} catch (Exception e) {
			throw new KDException(BosErrorCode.downloadFailed, PREFIX_URL + url, e);
		}
	}

    /**
    *根据地址判断文件是否存在
	* @param url 文件地址 url: /tempfile/xxxx yyyy表示过期时间, xxkj表示租户id, 10表示用户id, GUID表示唯一标识, filename.xxx表示文件全名
	*/
    @Override
	public boolean exists(String url) {
		checkEnable();
		try {
			Map<String, String> m = parseUrl(url);
			String id = m.get("id");
			// Only the id reaches the file server; the configKey from the URL is ignored.
			return existInFileServer(id);
		} catch (Exception e) {
			throw new KDException(BosErrorCode.fileIsExistFailed, PREFIX_URL + url, e);
		}
	}

	private boolean existInFileServer(String id) {
		return tempfileService.exists(id);
	}

	 /**
     *删除文件
	 * @param url 文件地址 url: /tempfile/xxxx yyyy表示过期时间, xxkj表示租户id, 10表示用户id, GUID表示唯一标识, filename.xxx表示文件全名
     */
    @Override
	public void remove(String url) {
    	checkEnable();
    	try {
			Map<String, String> m = parseUrl(url);
			String id = m.get("id");
			// Parse and delete errors are both reported as deleteFailed, with the URL in the
			// message.
			deleteById(id);
		} catch (Exception e) {
			throw new KDException(BosErrorCode.deleteFailed, PREFIX_URL + url, e);
		}
	}

    private void deleteById(String id) {
    	tempfileService.delete(id);
	}
    
    private void checkTimeout(int timeout) {
    	// Zero, negative values and anything above eight hours are rejected before any upload
    	// begins.
    	if (timeout <= 0 || timeout > MAX_TIMEOUT) {
    		throw new KDException(BosErrorCode.tempfileTimeout, "not allowed tempfile timeout: " + timeout);
    	}
    }

	@Override
	public TempFileOutput newOutput(String filename, int timeout) {
		checkEnable();
		// Content is buffered in memory and uploaded only when saveAsUrl is called on the returned
		// output.
		return new FileServerTempFileOutput(filename, timeout);
	}

	@Override
	public String compress(String zipName, String[] urls, int timeout) {
		checkEnable();
		// Passing null makes getZipFilePath generate a unique ".zip" name in the staging folder.
		String zipFilePath = getZipFilePath(null);
		zipFilePath = FileUtils.checkFileUrl(zipFilePath);
		filesZipToTempdir(urls, zipFilePath);
		// The archive is uploaded as one new temp file with the caller's zipName and timeout, and
		// its URL is returned.
		return saveAndDelZipFile(zipName, timeout, zipFilePath);
	}

	private String getZipFilePath(String fileName) {
		Path tempDir = Paths.get(ZIP_TEMP_DIR);
		// The folder is created on demand, so the first compress call on a host also sets up the
		// directory.
		if (!tempDir.toFile().exists()) {
			try {
				java.nio.file.Files.createDirectories(tempDir);
			} catch (Exception ex) {
				throw new KDException(ex, BosErrorCode.createDirectoryFailed,
						"can't create directory, path:'" + ZIP_TEMP_DIR + "'");
			}
		}
		// A non-null name is used as given; otherwise createId supplies the base name.
		if (fileName != null) {
			return ZIP_TEMP_DIR + "/" + fileName;
		} else {
			String id = createId();
			return ZIP_TEMP_DIR + "/" + id + ".zip";
		}
	}

	private void filesZipToTempdir(String[] urls, String zipFilePath){
		File zipFile = new File(FileUtils.checkFileUrl(zipFilePath));
		// The outer try closes the file stream after the zip stream closes, and the zip stream
		// close writes the central directory.
		try (OutputStream out = Files.newOutputStream(zipFile.toPath())) {
			try (ZipOutputStream zos = new ZipOutputStream(out)) {
				for (String url : urls) {
					Map<String, String> m = parseUrl(url);
					String urlId = m.get("id");
					String urlConfigKey = m.get("configKey");
					// Each source file is downloaded completely into memory by get and then stored
					// as a zip entry named after the last segment of its id.
					TempFileCacheDownloadable.Content content = get(urlConfigKey, urlId);
					try (InputStream in = content.getInputStream()) {
						doZip(in, zos, content.getFilename());
					}
				}
			}
		} catch (IOException e) {
			throw new KDException(e, BosErrorCode.uploadFailed);
		}
	}

	private String saveAndDelZipFile(String zipName, int timeout, String zipFileUrl) {
		File zipFile = new File(FileUtils.checkFileUrl(zipFileUrl));
		try (InputStream zipIn = new FileInputStream(zipFile)) {
			// The local zip is streamed straight into saveAsUrl; the finally block runs after the
			// upload returns or fails.
			return saveAsUrl(zipName, zipIn, timeout);
		} catch (FileNotFoundException e) {
			throw new KDException(e, BosErrorCode.uploadFailed);
		} catch (IOException e) {
			throw new KDException(BosErrorCode.uploadFailed, "temp file " + zipFileUrl + "not found.");
		} finally {
			// The local file is always removed; a failed delete is only logged, so compress still
			// returns its URL.
			if (!zipFile.delete()) {
				LOGGER.warn("删除文件失败!文件路径:" + zipFile.getAbsolutePath());
			}
		}
	}

	/**
	 * 压缩文件
	 * @param zipName  zip文件名
	 * @param urls 源文件地址，url: /tempfile/xxxx yyyy表示过期时间, xxkj表示租户id, 10表示用户id, GUID表示唯一标识, filename.xxx表示文件全名
	 * @Deprecated 请使用 compress方法替代
	 */
	@Deprecated
	public String filesZip(String zipName, String[] urls, int timeout) {
		return compress(zipName, urls, timeout);
	}

	@Override
	public Content download(HttpServletRequest request) {
		checkEnable();
		// Request parameters give id and configKey directly, with no "url:" string to parse.
		String id = request.getParameter("id");
		String configKey = request.getParameter("configKey");
		configKey = decodeConfigKey(configKey);
		return get(configKey, id);
	}

	@Override
	public Content download(Map<String, String> params) {
		checkEnable();
		String id = params.get("id");
		String configKey = params.get("configKey");
		configKey = decodeConfigKey(configKey);
		return get(configKey, id);
	}

	@Override
	public Content get(String configKey, String id) {
		checkEnable();
		RequestContext requestContext = RequestContext.get();
		// Outside a request context the fixed browser user agent string is sent to the download
		// call.
		String userAgent = requestContext == null ? DEFAULT_USER_AGENT : requestContext.getUserAgent();
		// The whole file is read into memory so the returned Content knows its exact length.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			tempfileService.download(id, out, userAgent);
			byte[] bytes = out.toByteArray();
			// The filename is the last "/" segment of the id, e.g. ".../GUID/report.xlsx" gives
			// "report.xlsx".
			String[] items = id.split("/");
			return new Content(bytes.length, ByteSource.wrap(bytes).openBufferedStream(), items[items.length - 1]);
		} catch (Exception e) {
			throw new KDException(BosErrorCode.downloadFailed, PREFIX_URL + id, e);
		}
	}

	/**
     * 创建文件地址
     */
    private String createPath(String filename, int timeout) {
    	RequestContext requestContext = RequestContext.get();
		// Without a request context, tenant and account both fall back to "monitor".
		String tenantId = requestContext == null ? "monitor" : requestContext.getTenantId();
		String accountId = requestContext == null ? "monitor" : requestContext.getAccountId();
		
		LocalDateTime now = LocalDateTime.now();
		// Seconds are rounded up to whole hours: 3600 gives 1, 5400 gives 1 + 1 = 2, and 28800
		// gives 8.
		int hour = timeout / 3600 + ((timeout % 3600) == 0 ? 0 : 1);
		LocalDateTime expireDate = now.plusHours(hour);
		String date = DateTimeFormatter.ofPattern("yyyyMMddHH").format(expireDate);
		String id = createId();
		
		// The result looks like /tempfile/<expiry yyyyMMddHH>/<tenant>/<account>/<id>/<filename>,
		// and the hour segment tells the cleanup job when to delete the file.
		String path = String.format(PATH_PATTERN, TEMPFILE, date, tenantId, accountId, id, filename);
		
		return path;
	}
    
    private String getUrlPrefix() {
    	RequestContext rc = RequestContext.get();
    	// Only web requests provide a client context path, so full URLs can only be built there.
    	if (rc != null && rc.getClientFullContextPath() != null) {
			return rc.getClientFullContextPath();
    	}
    	throw new KDException(BosErrorCode.storageFileSaveFailed, "Can't saveAsFullUrl() in not web request, use saveAsUrl() instead.");
    }
   
    private void checkEnable() {
    	if (!enable) {
			throw new KDException(BosErrorCode.fileserviceException,"Current version of File server not support save tempfile. You must upgrade file server to version V5.0");
		}
	}
    
    /**
     * Inner class that reuses the outer service, createPath and makeUrl, so uploads get the same
     * path layout and URL form as saveAsUrl.
     */
    class FileServerTempFileOutput implements TempFileOutput {
    	
    	/**
    	 * The whole content builds up in memory until saveAsUrl uploads it.
    	 */
    	private ByteArrayOutputStream out = new ByteArrayOutputStream();
    	private String filename;
    	private int timeout;
    	
    	public FileServerTempFileOutput(String filename, int timeout) {
    		// The timeout is checked at creation, so invalid values fail before any bytes are
    		// written.
    		FileServerTempFileCache.this.checkTimeout(timeout);
    		this.filename = filename;
    		this.timeout = timeout;
    	}
    	
    	@Deprecated
    	@Override
    	public String flush() {
    		// Same as saveAsUrl; the buffer is uploaded.
    		return saveAsUrl();
    	}

		@Override
		public void write(byte[] bytes) {
			try {
				out.write(bytes);
			} catch (IOException e) {
				throw new KDException(e, BosErrorCode.uploadFailed);
			} finally {
				// Closing a ByteArrayOutputStream has no effect, so later writes still append to
				// the same buffer.
				try {
					out.close();
				} catch (IOException e) {
					LOGGER.error(e);
				}
			}
		}
		
		@Deprecated
		@Override
		public void write(byte[] bytes, int off, int len) {
			try {
				out.write(bytes, off, len);
			} finally {
				try {
					out.close();
				} catch (IOException e) {
					LOGGER.error(e);
				}
			}
		}
		
		@Override
		public String saveAsUrl() {
			try {
				// Each call builds a fresh path with a new id and uploads the whole buffer again.
				InputStream in = ByteSource.wrap(out.toByteArray()).openBufferedStream();
				FileItem fileItem = new FileItem(filename, createPath(filename, timeout), in);
				String downloadUrl = tempfileService.upload(fileItem);
				return makeUrl(CONFIG_KEY, downloadUrl);
			} catch (Exception e) {
				throw new KDException(e, BosErrorCode.uploadFailed);
			}
		}
    	
    }
     
}
