package kd.bos.government.storage;

/**
 * 存储请求, 由存储器按其类型写入
 */
public interface StorageRequest {
}
