package kd.bos.fileservice;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import kd.bos.fileservice.extension.FileServiceExt;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.fileservice.preview.PreviewService;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * Contract for storing, fetching and deleting files, with preview methods from PreviewService. The
 * default methods below mean an implementation only has to override what its storage supports.
 */
@SdkPublic
public interface FileService extends PreviewService {
	/**
	 * manage file with file item instance
	 * 
	 * @param fileItem - {@link FileItem}
	 * @return string file id
	 * 
	 */
	String upload(FileItem fileItem);
	
	/** 
	 * upload multiple files
	 * @param fileItems - {@link FileItem} array
	 * @return string file id list 
	 */
	List<String> upload(FileItem[] fileItems);

	/**
	 * upload file, compress picture before upload. 
	 * 
	 * @param fileItem - {@link FileItem} 
	 * @param thumbnailSize - thumbnail size 
	 * @return
	 */
	String compressPicUpload(FileItem fileItem,long thumbnailSize);

	/**
	 *  download file
	 * @param filePath - url
	 * @param targetStream - {@link OutputStream}
	 * @param displayFileName - display file name
	 * 
	 */
	void download(String filePath,OutputStream targetStream, String displayFileName);
	
	void download(String filePath, HttpServletResponse response, String displayFileName);
	
	/**
	 * download file
	 * 
	 * @param url - file url
	 * @param contentType - content type
	 * @param outputPath - A file system path to store this file
	 * @return result map
	 */
	Map<String, Object> download(String url,String contentType,String outputPath);
	
	/**
	 * download file and transform with transform rule, 
	 * return with InputStream
	 * 
	 * @param fileUrl
	 * @param headers
	 * @param transRule
	 * @return {@link InputStream} 
	 */
	InputStream download(String fileUrl,Map<String,String> headers,Map<String,String> transRule);
	
	/**
	 * get file content as inputstream 
	 * @param fileUrl
	 * @return
	 */
	InputStream getInputStream(String fileUrl);
	
	
	/**
	 * delete file with file url
	 * @param fileUrl
	 */
	void delete(String fileUrl);
	
	/**
	 * batch download files
	 * 
	 * @param request
	 * @param targetStream {@link OutputStream}
	 * @param contentType
	 */
	void batchDownload(BatchDownloadRequest request,OutputStream targetStream,String contentType);

	void batchDownload(BatchDownloadRequest request, HttpServletResponse response, String contentType);

	/**
	 * get total forbidden file extension
	 * @return list file extension 
	 */
	List<String> getForbiddenExtensions();
	
	/**
	 * get total allow upload file extension
	 * @return list file extension
	 */
	List<String> getAllowExtensions();
	
	
	/**
	 * get max upload file size
	 * @return
	 */
	@SdkInternal
	int getMaxUploadSize();

	/**
	 * Returns the int limit widened to long unless an implementation overrides this method itself.
	 */
	default long maxUploadSize() {
		return this.getMaxUploadSize();
	}
	
	String getTicket();
	
	boolean exists(String fileUrl);
	
	/**
	 * Defaults to false. In that case authUserName and authPassWord return null unless they are
	 * also overridden.
	 */
	@SdkInternal
	default boolean needAuth() {return false;}
	
	/**
	 * Empty prefix by default, so a prefixed URL equals the bare path.
	 */
	default String getHttpUrlPrefix() {return "";}
	
	@SdkInternal
	default String authUserName() {return null;}
	
	@SdkInternal
	default String authPassWord() {return null;}

	/**
	 * The deprecated defaults are identity functions: the path, source or stream is returned
	 * unchanged.
	 */
	@Deprecated
	@SdkInternal
	default String getRealPath(String fileUrl){return fileUrl;}

	@Deprecated
	@SdkInternal
	default String savePath(String source){return source;}

	@Deprecated
	@SdkInternal
	default InputStream checkFile(InputStream in, String fileServerURL) {
		return in;
	}
    
    /**
     * 获得一个拓展的FileService
     * */
	default FileServiceExt getFileServiceExt() {
		return FileServiceExtFactory.getDefaultFileServiceExt();
	}
    
	@SdkInternal
	default List<String> getFileServerList(){
		// Returns an empty list, never null, when no server list is known.
		return Collections.emptyList();
	}
	
	/**
	 * Does nothing by default, so no server URL is rejected.
	 */
	@SdkInternal
	default void checkServer(String serverURL) {
		
	}
	
	@SdkInternal
	default long getFileSize(String fileurl) {
		// -1 means the size is unknown; callers must not use it as a byte count.
		return -1;
	}

	// 默认调用exists
	default boolean _existsNopm(String fileUrl) {
		return exists(fileUrl);
	}

}
