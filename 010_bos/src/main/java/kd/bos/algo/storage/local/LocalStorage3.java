/*
 * Maps file-system storage calls onto DiskCacheUtils entries, turning each url into a cache key by
 * replacing slashes with underscores. Directories have no cache entry of their own, so
 * createDirectory does nothing and reports success.
 */
package kd.bos.algo.storage.local;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kd.bos.algo.storage.FileSystemStorage;
import kd.bos.util.DiskCacheUtils;

public class LocalStorage3 implements FileSystemStorage {

    public LocalStorage3() {}

    @Override
    public boolean createDirectory(String url, long timeout) throws IOException {
        return true;
    }

    @Override
    public OutputStream create(String url, long timeout) throws IOException {
        // The timeout is converted from milliseconds to whole seconds by truncation, so 2500 ms
        // becomes 2.
        return DiskCacheUtils.cacheOutputStream(getCacheKey(url), (int)(timeout/1000));
    }

    @Override
    public InputStream open(String url) throws IOException {
        return DiskCacheUtils.getData(getCacheKey(url));
    }

    @Override
    public boolean exists(String url) throws IOException {
        return DiskCacheUtils.exists(getCacheKey(url));
    }

    @Override
    public boolean delete(String url) throws IOException {
        return DiskCacheUtils.removeSamePrefixKeys(getCacheKey(url));
    }

    @Override
    public String getName() {
        return "localfile";
    }
    
    private String getCacheKey(String url) {
        // E.g. "job/part1" becomes "job_part1", which means "a/b" and "a_b" map to the same key.
        return url.replaceAll("/", "_").replaceAll("/", "_");
    }
}
