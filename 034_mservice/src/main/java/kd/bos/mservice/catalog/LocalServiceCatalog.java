/*
 * Keeps service definitions and service infos in memory, each indexed by service name and also
 * grouped in per-type lists. regist records definitions first, then infos. serviceTypeMap
 * remembers which type claimed each definition name, so a name can be declared only once. The
 * getters return read-only views of these maps, not copies.
 */
package kd.bos.mservice.catalog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mservice.catalog.view.MServiceInfo;
import kd.bos.mservice.spi.define.MServiceDefineMeta;

/**
 * 本地minor service 目录
 *
 */
public class LocalServiceCatalog implements ServiceCatalog {

    private Map<String, MServiceDefineMeta> serviceDefineMap = new ConcurrentHashMap<>(2);
    private Map<String, List<MServiceDefineMeta>> type2serviceDefinesMap = new ConcurrentHashMap<>(2);

    private Map<String, MServiceInfo> serviceInfoMap = new ConcurrentHashMap<>(2);
    private Map<String, List<MServiceInfo>> type2serviceInfosMap = new ConcurrentHashMap<>(2);

    /**
     * Maps each definition name to the type that declared it. A second declaration of the same
     * name throws, even when it comes from the same type.
     */
    private Map<String, String> serviceTypeMap = new ConcurrentHashMap<>(2);

    @Override
    public void regist(String type, Map<String, MServiceDefineMeta> serviceDefineMap,
        Map<String, MServiceInfo> serviceInfoMap) {
        registMServiceDefine(type, serviceDefineMap);
        registMServiceInfo(type, serviceInfoMap);
    }

    private void registMServiceDefine(String type, Map<String, MServiceDefineMeta> serviceDefineMetaMap) {
        List<MServiceDefineMeta> serviceDefineList = type2serviceDefinesMap
                .computeIfAbsent(type, k -> new ArrayList<>(2));

        // A duplicate name throws partway through. Names processed before it stay in
        // serviceTypeMap and in the type's list, but the putAll below and registMServiceInfo are
        // skipped, so that batch never reaches serviceDefineMap.
        serviceDefineMetaMap.forEach((serviceName, serviceDefine) -> {

            String pretype = serviceTypeMap.get(serviceName);
            if (pretype != null) {
                throw new KDException(BosErrorCode.bOS, "%s has declared by %s", serviceName, pretype);
            }
            serviceTypeMap.put(serviceName, type);
            serviceDefineList.add(serviceDefine);
        });
        serviceDefineMap.putAll(serviceDefineMetaMap);
    }

    private void registMServiceInfo(String type, Map<String, MServiceInfo> mServiceInfoMap) {
        List<MServiceInfo> serviceInfoList = type2serviceInfosMap.computeIfAbsent(type, k -> new ArrayList<>(2));
        // Infos get no duplicate check: a repeated name replaces the entry in serviceInfoMap while
        // the type list keeps both.
        mServiceInfoMap.forEach((serviceName, serviceInfo) -> {
            serviceInfoList.add(serviceInfo);
        });

        serviceInfoMap.putAll(mServiceInfoMap);
    }

    @Override
    public MServiceDefineMeta findServiceDefine(String serviceName) {
        return serviceDefineMap.get(serviceName);
    }

    @Override
    public Map<String, MServiceDefineMeta> getAllServiceDefine() {
        // These are views over the live maps, so callers see later registrations. The lists inside
        // the type maps are still the modifiable ArrayLists.
        return Collections.unmodifiableMap(serviceDefineMap);
    }

    @Override
    public Map<String, List<MServiceDefineMeta>> getServiceDefineOfType() {
        return Collections.unmodifiableMap(type2serviceDefinesMap);
    }

    @Override
    public MServiceInfo findServiceInfo(String serviceName) {
        return serviceInfoMap.get(serviceName);
    }

    @Override
    public Map<String, MServiceInfo> getAllServiceInfo() {
        return Collections.unmodifiableMap(serviceInfoMap);
    }

    @Override
    public Map<String, List<MServiceInfo>> getServiceInfoOfType() {
        return Collections.unmodifiableMap(type2serviceInfosMap);
    }
}
