/*
 * Keeps preview archives and watermarks as byte arrays in the shared "tempfile" distributed
 * sessionless cache. Reads throw KDException for a missing key and return null for an empty value.
 * Writes read the whole input stream into memory, store it with the caller's timeout, and wrap any
 * failure in KDException.
 */
package kd.bos.excelpreview.storage;

import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.ExceptionUtils;

/**
 * 存储在redis实现
 *
 *
 */
public class RedisExcelPreviewStorage implements ExcelPreviewStorage{

	/**
	 * Static, so every instance the factory returns works on the same cache region.
	 */
	private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache
			("tempfile",new DistributeCacheHAPolicy(true, false));

    @Override
    public InputStream getInputStream(String key) {
        // Checking contains first separates a missing key, which throws, from an empty stored
        // value, which returns null.
        if(cache.contains(key)){
			final byte[] values = cache.getByteValue(key);
			if(values.length<=0) {
				return null;
			}
			return new ByteArrayInputStream(values);
		}else{
			throw new KDException(BosErrorCode.redisRead, "the key is not exist (key=" + key + ")");
        }
    }

    @Override
    public void storage(String key, InputStream in, int timeOut) {
        try {
            // timeOut is passed to the cache as given; the preview service always passes its
            // two-hour constant.
            cache.put(key, ByteStreams.toByteArray(in),timeOut);
        } catch (Exception e) {
            throw new KDException(BosErrorCode.redisWrite, "key:" + key + " exception:" + ExceptionUtils.getExceptionStackTraceMessage(e),e);
        }
    }

    @Override
    public void remove(String key) {
		cache.remove(key);
    }

}
