/*
 * Storage contract for RPC idempotency records: save, read, renew, complete, fail, delete and
 * clean history, each taking a DBRoute, which the Redis implementation ignores.
 */
package kd.bos.kdtx.common.idemponent.storage;

import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.idemponent.pojo.RpcIdempotentProcess;

public interface IdempotentStorageService {

    void save(DBRoute dbRoute, RpcIdempotentProcess rpcIdempotentProcess);

    RpcIdempotentProcess get(DBRoute dbRoute ,String idempotentKey);

    void renewal(DBRoute dbRoute ,String renewalInstance);

    String copySuccessResult(DBRoute dbRoute, String idempotentKey);

    void executeCompleted(DBRoute dbRoute, String idempotentKey, String result);

    void executeException(DBRoute dbRoute, String idempotentKey);

    void cleanHistory(DBRoute dbRoute);

    void deleteIdem(DBRoute dbRoute, String idempotentKey);
}
