/*
 * Contract for a catalog that keeps, per definition type, the service defines and their browsable
 * MServiceInfo views, and answers lookups by service name, for all services, or grouped by type.
 */
package kd.bos.mservice.catalog;

import java.util.List;
import java.util.Map;

import kd.bos.mservice.catalog.view.MServiceInfo;
import kd.bos.mservice.spi.define.MServiceDefineMeta;

/**
 * 服务目录: the service defines and their view beans, by service name and by definition type.
 */
public interface ServiceCatalog {

    /**
     * Takes the defines and the views of one definition type in a single call, so both are
     * registered together.
     */
    void regist(String type, Map<String, MServiceDefineMeta> serviceDefineMap, Map<String, MServiceInfo> serviceInfoMap);

    MServiceDefineMeta findServiceDefine(String serviceName);

    Map<String, MServiceDefineMeta> getAllServiceDefine();

    Map<String, List<MServiceDefineMeta>> getServiceDefineOfType();

    MServiceInfo findServiceInfo(String serviceName);

    Map<String, MServiceInfo> getAllServiceInfo();

    Map<String, List<MServiceInfo>> getServiceInfoOfType();
}
