/*
 * Returns a new Redis-backed preview storage on each call; every instance shares one static cache.
 */
package kd.bos.excelpreview.storage;

/**
 * storage facotry
 *
 *
 */
public class ExcelPreviewStorageFactory {

    /**
     * 返回redis存储对象
     *
     * @return RedisExcelPreviewStorage
     */
    public static RedisExcelPreviewStorage getRedisStorage() {
        return new RedisExcelPreviewStorage();
    }

}
