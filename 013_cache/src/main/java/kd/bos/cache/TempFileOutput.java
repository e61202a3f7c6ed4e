package kd.bos.cache;

/**
 * Collects written bytes. saveAsUrl returns the id with its prefix, flush returns it without.
 */
public interface TempFileOutput {
	
	/**
	 * 写Byte数组
	 * @param source
	 */
	void write(byte[] source);

	/**
	 * 将缓存内容保存，返回临时文件标识，该标识id存在前缀<br/>
	 * lx.redis.cache.session.protocol.ip.port.xxx
	 * @return 完整的id
	 */
	String saveAsUrl();

	/**
	 * 写Byte数组
	 * @deprecated
	 * @see TempFileOutput#write(byte[])
	 * @param source
	 * @param off
	 * @param length
	 */
	@Deprecated
	void write(byte[] source, int off, int length);

	/**
	 * 将缓存内容保存，返回临时文件标识，该标识id不存在前缀
	 * @return
	 */
	@Deprecated
	String flush();
}
