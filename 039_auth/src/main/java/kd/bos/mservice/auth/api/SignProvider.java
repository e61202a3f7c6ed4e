package kd.bos.mservice.auth.api;

/**
 * 获取签名字符串接口
 * 通过SPI机制来区分实现
 *
 */
public interface SignProvider {
    
    // 返回签名字符串
    String getSignString();

}
