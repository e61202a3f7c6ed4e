package kd.bos.government.metadata;

/**
 * 元数据存储请求
 */
public interface Request {
}
