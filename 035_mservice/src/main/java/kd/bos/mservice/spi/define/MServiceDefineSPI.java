package kd.bos.mservice.spi.define;

import java.util.Map;

/**
 * 用于对MService服务定义进行抽象接口，可用于不同方式或来源的内容扫描<br>
 */
public interface MServiceDefineSPI {
    
    /**
     * 服务定义的类型
     */
    public String type();
    
    /**
     * 用于读取定义的元信息
     */
    public Map<String, MServiceDefineMeta> loadMetaDefine();

}
