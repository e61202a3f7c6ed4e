package kd.bos.kdtx.common.service;

import java.util.List;
import java.util.Map;

import kd.bos.kdtx.common.DtxParas;

public interface SimpleAction {

    /**
     * These are the keys that handle reads from attachMap. Callers and implementations must use
     * these exact strings.
     */
    String XID = "xid";
    String SCENE_CODE = "sceneCode";
    String SERIALIZER = "serializer";
    String ROUTE_KEY = "routeKey";
    String ONLY_INVOKE = "onlyInvoke";

    /**
     * @param attachMap   远程调用的入参
     * @param dtxParaList 分布式事务的入参
     * @return 远程调用的返回值
     * @throws Exception 业务处理异常
     */
    Object handle(Map<String, Object> attachMap, List<DtxParas> dtxParaList) throws Exception;

}
