/*
 * Write side of the service catalog: registers definitions per type, reads them back, and reports
 * the registration address.
 */
package kd.bos.mservice.catalog;

import java.util.Map;

import kd.bos.mservice.spi.define.MServiceDefineMeta;

/**
 * 业务域写服务目录
 *
 */
public interface ServiceCatalogCenter {

    void regist(String type, Map<String, MServiceDefineMeta> defines);

    Map<String, MServiceDefineMeta> getServiceFromCatalogCenter();

    /**
     * 获取服务目录注册地址
     */
    String getServiceCatalogAddr();
}
