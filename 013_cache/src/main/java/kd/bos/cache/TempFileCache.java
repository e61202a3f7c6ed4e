package kd.bos.cache;

import java.io.InputStream;
import java.util.Map;

/**
 * 某些情景下需要临时存放文件，以便取用
 * 
 *
 */
public interface TempFileCache 
{
	/**
	 * 根据filename保存
	 * @param fileName
	 * @param source
	 * @param timeout
	 * @return
	 */
	String saveAsUrl(String fileName, InputStream source, int timeout);
	
	/**
	 * 根据filename保存
	 * @param fileName
	 * @param source
	 * @param timeout 
	 * @return
	 */
	String saveAsUrl(String fileName, byte[] source, int timeout);
	
	/**
	 * 根据filename保存
	 * @param fileName
	 * @param source
	 * @param timeout
	 * @return
	 */
	String saveAsFullUrl(String fileName, InputStream source, int timeout);
	
	/**
	 * 根据filename保存
	 * @param fileName
	 * @param source
	 * @param timeout 
	 * @return
	 */
	String saveAsFullUrl(String fileName, byte[] source, int timeout);
	
	/**
	 * 根据文件名，保存临时存放，并返回预览和下载链接 <br/>
	 * 
	 * support上用的方法
	 * @param filename
	 * @param source
	 * @param timeout
	 * @return
	 */
	public Map<String,String> save(String filename, InputStream source, int timeout);

	/**
	 * 根据文件名，保存临时存放，并返回预览和下载链接 <br/>
	 * 支持预览,但建议在URL访问时，再查看文件是否存在，以免加载到内存 <br/>
	 * 
	 * support上用的方法
	 * @param filename
	 * @param source
	 * @param timeout
	 * @return
	 */
	public Map<String,String> save(String filename, byte[] source, int timeout);
	
	/**
	 * 为写临时文件提供的内存 Output Stream <br/>
	 * 当数据量很小，或直接是数组时，尽量使用save(filename, byte[] source, int timeout)方法<br/>
	 * 提升效率
	 * @param filename
	 * @param size 写入文件大小，如果不知道或者超过2G，传0
	 * @return
	 */
	public TempFileOutput newOutput(String filename, int size);
	
	/**
	 * 获取数据或上传文件，<b>读任何资源</b>，都必须通过该方法
	 * @param id
	 * @return
	 */
	public InputStream getInputStream(String id);
	
	/**
	 * 检测数据或文件是否存在<br/>
	 * @param id
	 * @return
	 */
	public boolean exists(String id);
	
	/**
	 * 清除缓冲中的数据或文件
	 * @param id
	 */
	public void remove(String id);
	
	/**
	 * 对传入的文件列表生成压缩文件，或处理单文件
	 * @param type zip/7z/
	 * @param ids 多个为压缩文件列表，单个为文件本身（非url）
	 * @param expires
	 */
	public String compress(String type, String[] ids, int expires);
	
	/**
	 * 旧的压缩方法
	 * @deprecated
	 * @see #compress(String, String[], int)
	 * @param type
	 * @param ids
	 * @param expires
	 * @return
	 */
	@Deprecated
	public String filesZip(String type, String[] ids, int expires);

}
