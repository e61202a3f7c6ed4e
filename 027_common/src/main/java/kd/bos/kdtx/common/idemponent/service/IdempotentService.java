package kd.bos.kdtx.common.idemponent.service;

import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;

/**
 * <p>
 * 幂等服务
 * </p>
 *
 */
public interface IdempotentService {

    /**
     * 获取幂等配置
     * @param tenantId
     * @param accountId
     * @return  幂等配置
     */
    IdempotentProperties getIdempotentProperties(Object tenantId, Object accountId);
}
